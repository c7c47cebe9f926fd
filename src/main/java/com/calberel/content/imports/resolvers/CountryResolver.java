/*
 * Turns a country name into a two-letter country code. The name is first matched against the UK
 * English country name of every installed locale, ignoring case and whitespace. If none matches, a
 * fixed table of spellings is consulted.
 */
package com.calberel.content.imports.resolvers;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class CountryResolver implements Resolver {

    private Map<String, String> overideCountryMap = new TreeMap<String, String>();

    public ResolverType getType() {
        return ResolverType.VALUE;
    }

    public String getName() {
        return "country";
    }

    public String resolve(String country) {
        if (StringUtils.isBlank(country)) {
            return null;
        }
        for (Locale locale : Locale.getAvailableLocales()) {
            // Locales with no country give a blank name and are skipped, so input never matches
            // them; "new zealand" and "NewZealand" both compare as newzealand.
            String cName = StringUtils.deleteWhitespace(locale.getDisplayCountry(Locale.UK)).toLowerCase();
            if (!StringUtils.isBlank(cName) && cName.equalsIgnoreCase(StringUtils.deleteWhitespace(country).toLowerCase())) {
                return locale.getCountry();
            }
        }
        return getOverideCountryMap(country);
    }

    private String getOverideCountryMap(String country) {
        // The table is filled on the first lookup that reaches it. Keys are upper case and keep
        // their spaces and commas, so "Tanzania, United Republic of" matches but "Tanzania,United
        // Republic of" does not.
        if (overideCountryMap.isEmpty()) {
            overideCountryMap.put("BAHAMAS", "BS");
            overideCountryMap.put("SOMALIA", "SO");
            overideCountryMap.put("MONACO", "MC");
            overideCountryMap.put("GEORGIA", "GE");
            overideCountryMap.put("TANZANIA, UNITED REPUBLIC OF", "TZ");
            overideCountryMap.put("IRAN, ISLAMIC REPUBLIC OF", "IR");
            overideCountryMap.put("JAMAICA", "JM");
            overideCountryMap.put("COTE D'IVOIRE", "CI");
            overideCountryMap.put("PAKISTAN", "PK");
            overideCountryMap.put("BARBADOS", "BB");
            overideCountryMap.put("NIGERIA", "NG");
            overideCountryMap.put("RUSSIAN FEDERATION", "RU");
            overideCountryMap.put("TRINIDAD AND TOBAGO", "TT");
            overideCountryMap.put("HAITI", "HT");

        }
        return overideCountryMap.get(country.toUpperCase());
    }
}
