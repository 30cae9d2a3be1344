package com.belbeza.gs.plugin.storekit;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * Consecutive parts of the list, each of the given size but the last.
     */
    public static List<List<String>> getPartitions(List<String> list, int size) {
        List<List<String>> partitions = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            partitions.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return partitions;
    }
}
