/*
 * Read-only pair of a language's display name and short name, both fixed by the only constructor
 * since no setters exist.
 */
package com.fentedex.netmaster.domain;

public class LanguageInfo {
    private String languageName;
    private String shortName;

    public LanguageInfo(String languageName, String shortName) {
        this.languageName = languageName;
        this.shortName = shortName;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getShortName() {
        return shortName;
    }
}
