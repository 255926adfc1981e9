/*
 * Per-app traffic row adding a share, pin flag, byte count, list position and TCP counts to the
 * app info; pinned rows sort first, then higher traffic.
 */
package com.fentedex.netmaster.beans;

public class AppTrafficBean extends AppInfoBean implements Comparable{
	public float	percent		= 0;					//percentage
	public boolean	pinned		= false;
	public long		traffic;
	public int 		position;
	public static long totalTraffic = 0;
	public static int instanceCount = 0;
	private int tcpEstablishedCount = 0;
	private int tcpListenCount = 0;
	public int uid;
	public String appName;

	public int getTcpEstablishedCount() {
		return tcpEstablishedCount;
	}

	public void setTcpEstablishedCount(int tcpEstablishedCount) {
		this.tcpEstablishedCount = tcpEstablishedCount;
	}

	public int getTcpListenCount() {
		return tcpListenCount;
	}

	public void setTcpListenCount(int tcpListenCount) {
		this.tcpListenCount = tcpListenCount;
	}

	@Override
	public int compareTo(Object another) {
		AppTrafficBean b = (AppTrafficBean)another;

		if(pinned && !b.pinned)//top
			return -1;

		if(!pinned && b.pinned)
			return 1;

		if(b.traffic > traffic)
			return 1;
		else if(b.traffic == traffic)
			return 0;
		else
			return -1;
	}

	public int getRate(){
		// Returns the share in hundredths of a percent: traffic 250 of a static total 1000 gives
		// 250*10000/1000 = 2500, i.e. 25.00%; a zero total returns 0 instead of dividing by zero.
		return (totalTraffic == 0) ? 0 : (int)(traffic*10000 / totalTraffic);
	}
}
