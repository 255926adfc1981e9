/*
 * An event that carries three mobile byte totals to the data plan screen.
 */
package com.fentedex.netmaster.eventbus.message;

/**
 * Mobile data used today, this week and this month, in bytes.
 */
public class EventTodayWeekMonthFolw {

    public long todayFlow;
    public long weekFlow;
    public long totalMonthFlow;

    public EventTodayWeekMonthFolw(Long todayFlow, Long weekFlow, Long totalMonthFlow) {
        // Every argument must be non-null, since each is unboxed into a long.
        this.todayFlow = todayFlow;
        this.weekFlow = weekFlow;
        this.totalMonthFlow = totalMonthFlow;
    }
}
