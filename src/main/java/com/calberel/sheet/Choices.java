package com.calberel.sheet;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A named list of choices parsed from a lookup text. The text holds one key=value pair per line,
 * for example
 * <pre>
 * 1=Common
 * 2=Rare
 * </pre>
 * A text of a single line may instead separate its pairs with commas: "1=Common, 2=Rare". Keys and
 * values are trimmed, blank entries are skipped, an entry without "=" is its own key and value,
 * and a repeated key keeps its last value. The order of the text is kept.
 */
public class Choices implements Iterable<Choice> {

    private static final Logger log = Logger.getLogger(Choices.class);

    private String name;

    private Map<String, Choice> choices = new LinkedHashMap<String, Choice>();

    /**
     * A null or empty spec gives no choices.
     */
    public Choices(String name, String spec) {
        this.name = name;
        if (spec == null) {
            return;
        }
        String trimmed = spec.trim();
        String[] entries;
        if (trimmed.indexOf('\n') >= 0 || trimmed.indexOf('\r') >= 0) {
            entries = trimmed.split("[\r\n]+");
        } else {
            entries = trimmed.split(",");
        }
        for (String entry : entries) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            int eq = entry.indexOf('=');
            String key = (eq < 0) ? entry : entry.substring(0, eq).trim();
            String value = (eq < 0) ? entry : entry.substring(eq + 1).trim();
            choices.put(key, new Choice(key, value));
        }
    }

    public String getName() {
        return name;
    }

    /**
     * The choice with exactly this key, or null.
     */
    public Choice get(String key) {
        if (key == null) {
            return null;
        }
        return choices.get(key.trim());
    }

    /**
     * Reverse lookup: the key of the first choice whose value equals the given value (trimmed,
     * ignoring case), converted to keyClass. String (or a null keyClass) gives the key text,
     * BigDecimal, Integer and Long parse it as a number, Date parses "dd/MM/yyyy HH:mm" or
     * "dd/MM/yyyy". Returns null when no value matches or the key does not convert; any other
     * keyClass gives the key text.
     */
    public Object getKeyFor(String value, Class<?> keyClass) {
        if (value == null) {
            return null;
        }
        for (Choice choice : choices.values()) {
            if (choice.getValue().equalsIgnoreCase(value.trim())) {
                return convert(choice.getKey(), keyClass);
            }
        }
        return null;
    }

    private Object convert(String key, Class<?> keyClass) {
        try {
            if (keyClass == null || keyClass == String.class) {
                return key;
            } else if (keyClass == BigDecimal.class) {
                return new BigDecimal(key);
            } else if (keyClass == Integer.class) {
                return Integer.valueOf(key);
            } else if (keyClass == Long.class) {
                return Long.valueOf(key);
            } else if (Date.class.isAssignableFrom(keyClass)) {
                if (key.indexOf(':') >= 0) {
                    return new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(key);
                }
                return new SimpleDateFormat("dd/MM/yyyy").parse(key);
            }
        } catch (NumberFormatException e) {
            log.warn("Choice key " + key + " in " + name + " is not a " + keyClass.getSimpleName());
            return null;
        } catch (ParseException e) {
            log.warn("Choice key " + key + " in " + name + " is not a date");
            return null;
        }
        return key;
    }

    /**
     * The choices in the order of the text, for templates.
     */
    public List<Choice> getChoices() {
        return Collections.unmodifiableList(new ArrayList<Choice>(choices.values()));
    }

    public Iterator<Choice> iterator() {
        return getChoices().iterator();
    }
}
