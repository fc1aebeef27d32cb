package com.fensarel.extmanager.camera.model;

/**
 * One manual framing preset as TCameraManager.getManualList parses it: its id, its name ("" when
 * it has none) and the framing value the service stores for it.
 */
public class ManualModel {
    private final String id;
    private final String name;
    private final String value;

    public ManualModel(String id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
