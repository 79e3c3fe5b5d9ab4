package com.pritetor.ctsearchmanager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One catalog record. A digital record opens its link; volumes maps each volume's label to the id
 * that a request names.
 */
public class CTSearchResult {
    public String recordId;
    public String title;
    public String author;
    public String publisher;
    public String material;
    public String coverImage;
    public boolean isDigital;
    public String link;
    public LinkedHashMap<String, String> volumes = new LinkedHashMap<>();

    public List<String> getVolumeLabels() {
        return new ArrayList<>(volumes.keySet());
    }

    public String getVolumeId(int position) {
        return volumes.get(getVolumeLabels().get(position));
    }
}
