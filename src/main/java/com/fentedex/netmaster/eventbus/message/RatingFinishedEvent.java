package com.fentedex.netmaster.eventbus.message;

/**
 * Posted a short while after the rating dialog sent the user to the store.
 */
public class RatingFinishedEvent {
}
