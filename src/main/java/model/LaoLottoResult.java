/*
 * Holds one Lao draw as plain strings. The no-arg form holds only what setId and setDate put in;
 * the map form copies nine Torteto_* entries. id and date can be read both as getters and as bare
 * accessors, which return the same fields.
 */
package model;

import java.util.HashMap;

/**
 * One Lao draw: built empty (an entry of the date list, with date and id) or from the map of
 * Torteto_* fields of the server's answer.
 */
public class LaoLottoResult {

    /**
     * Every field stays null until it is set; a key missing from the map also leaves its field
     * null.
     */
    private String id;
    private String date;
    private String first;
    private String second;
    private String third;
    private String nam1;
    private String nam2;
    private String nam3;
    private String nam4;

    public LaoLottoResult() {
    }

    /**
     * Only these nine keys are read; other entries in the map are ignored.
     */
    public LaoLottoResult(HashMap<String, String> map) {
        id = map.get("Torteto_id");
        date = map.get("Torteto_date");
        first = map.get("Torteto_first");
        second = map.get("Torteto_second");
        third = map.get("Torteto_third");
        nam1 = map.get("Torteto_nam1");
        nam2 = map.get("Torteto_nam2");
        nam3 = map.get("Torteto_nam3");
        nam4 = map.get("Torteto_nam4");
    }

    public String getId() {
        return id;
    }

    /**
     * id and date are the only fields with setters, so an entry built empty carries nothing else.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Returns the same field as getId(); the bare form matches the accessors for the prize fields.
     */
    public String id() {
        return id;
    }

    public String date() {
        return date;
    }

    public String first() {
        return first;
    }

    public String second() {
        return second;
    }

    public String third() {
        return third;
    }

    public String nam1() {
        return nam1;
    }

    public String nam2() {
        return nam2;
    }

    public String nam3() {
        return nam3;
    }

    public String nam4() {
        return nam4;
    }
}
