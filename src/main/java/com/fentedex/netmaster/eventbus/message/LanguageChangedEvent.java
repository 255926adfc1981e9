package com.fentedex.netmaster.eventbus.message;

/**
 * Posted after the user picks another app language.
 */
public class LanguageChangedEvent {
}
