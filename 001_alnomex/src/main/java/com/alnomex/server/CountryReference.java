/*
 * Builds an in-memory country reference from three classpath JSON resources, once, in the
 * constructor. Nigeria is assembled by joining state names to their codes and deriving a code for
 * each local area. Other countries are checked and kept as given. A malformed or empty resource
 * fails construction. countries() then answers requests by returning deep copies of the cached
 * nodes, so callers never change the shared data.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Loads and filters states, local areas, and non-Nigeria countries.
 */
final class CountryReference {
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Nigeria's tree, built once with generated local-area codes; countries() returns copies of
     * it.
     */
    private final ObjectNode nigeria;
    /**
     * Other countries keyed by their two-letter code; the TreeMap keeps them sorted by code.
     */
    private final Map<String, ObjectNode> otherCountries = new TreeMap<>();

    CountryReference() throws Exception {
        JsonNode states = source("account-states-and-lgas.json");
        JsonNode codeRows = source("account-nigerian-states-and-codes.json");
        // Case-insensitive keys, so a state name whose letter case differs between the two files
        // still finds its code.
        TreeMap<String, String> codes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (JsonNode row : codeRows) {
            codes.put(row.path("name").asText(), row.path("code").asText());
        }

        nigeria = JSON.createObjectNode().put("name", "Nigeria").put("code", "NG");
        ArrayNode regions = nigeria.putArray("regions");
        for (JsonNode state : states) {
            String name = state.path("state").asText();
            String code = codes.get(name);
            // States absent from the code file are skipped rather than rejected.
            if (code == null) {
                continue;
            }
            if (!code.matches("NG-[A-Z]{2}") || !state.path("lgas").isArray()) {
                throw new IllegalStateException("Invalid country reference region.");
            }
            ObjectNode region = regions.addObject().put("name", name).put("code", code);
            ArrayNode areas = region.putArray("local_areas");
            ArrayList<String> names = new ArrayList<>();
            for (JsonNode area : state.path("lgas")) {
                if (!area.isTextual()) {
                    throw new IllegalStateException("Invalid country reference area.");
                }
                names.add(area.asText());
            }
            Map<String, String> areaCodes = lgaCodes(code, names);
            // Area names that repeat collapse to a single entry: lgaCodes maps a repeated name to
            // one code, and this set keeps only its first appearance.
            HashSet<String> seen = new HashSet<>();
            for (String area : names) {
                String areaCode = areaCodes.get(area);
                if (seen.add(areaCode)) {
                    areas.addObject().put("name", area).put("code", areaCode);
                }
            }
        }
        // Every state may have been skipped for lack of a code; an empty Nigeria is treated as a
        // broken reference.
        if (regions.isEmpty()) {
            throw new IllegalStateException("The country reference is empty.");
        }

        for (JsonNode row : source("account-other-countries.json")) {
            String code = row.path("code").asText();
            // The putIfAbsent call inside the condition stores the country and also rejects a code
            // seen twice. NG is excluded so it cannot shadow the generated Nigeria node.
            if (!(row instanceof ObjectNode country) || !code.matches("[A-Z]{2}") || code.equals("NG")
                    || !row.path("name").isTextual() || row.path("name").asText().isBlank()
                    || !row.path("regions").isArray() || otherCountries.putIfAbsent(code, country) != null) {
                throw new IllegalStateException("Invalid country reference country.");
            }
            for (JsonNode region : row.path("regions")) {
                if (!region.path("name").isTextual() || !region.path("code").isTextual()
                        || !region.path("local_areas").isArray()) {
                    throw new IllegalStateException("Invalid country reference region.");
                }
            }
        }
    }

    private static JsonNode source(String name) throws Exception {
        // Resources are looked up under /reference/ on the classpath; try-with-resources closes
        // the stream on every path.
        try (InputStream input = CountryReference.class.getResourceAsStream("/reference/" + name)) {
            if (input == null) {
                throw new IllegalStateException("The country reference is missing.");
            }
            JsonNode value = JSON.readTree(input);
            if (!value.isArray()) {
                throw new IllegalStateException("Invalid country reference.");
            }
            return value;
        }
    }

    ObjectNode countries(String selection) throws ApiFailure {
        // Caps the input before splitting, which bounds how many parts are parsed.
        if (selection.length() > 300) {
            throw new ApiFailure(400, "Choose valid country codes.");
        }
        TreeSet<String> chosen = new TreeSet<>();
        if (selection.isBlank()) {
            chosen.add("NG");
        } else {
            // A limit of -1 keeps trailing empty parts, so input such as "NG," fails the
            // two-letter check instead of passing silently. Commas and pipes both separate codes.
            for (String part : selection.split("[,|]", -1)) {
                String code = part.trim().toUpperCase(Locale.ROOT);
                if (!code.matches("[A-Z]{2}")) {
                    throw new ApiFailure(400, "Choose valid country codes.");
                }
                chosen.add(code);
            }
        }
        ObjectNode data = JSON.createObjectNode();
        ArrayNode countries = data.putArray("countries");
        // The TreeSet removes duplicates and orders output by code: "ng|gh|GH" returns GH then NG.
        // Codes with no matching country are simply left out.
        for (String code : chosen) {
            ObjectNode country = code.equals("NG") ? nigeria : otherCountries.get(code);
            if (country != null) {
                countries.add(country.deepCopy());
            }
        }
        return data;
    }

    private static Map<String, String> lgaCodes(String state, List<String> names) {
        HashMap<String, String> result = new HashMap<>();
        for (String name : names) {
            // Appends a counter when a code is already taken, e.g. two areas both reducing to IKE
            // under NG-LA give NG-LA-IKE and then NG-LA-IKE1.
            String candidate = state + "-" + lgaCode(name);
            int suffix = 1;
            while (result.containsValue(candidate)) {
                candidate = state + "-" + lgaCode(name) + suffix++;
            }
            result.put(name, candidate);
        }
        return result;
    }

    private static String lgaCode(String name) {
        String code = "";
        // Splits on whitespace, slashes and hyphens. Empty pieces are skipped below, but they
        // still count in words.length.
        String[] words = name.trim().toUpperCase(Locale.ROOT).split("[\\s/-]+");
        for (String word : words) {
            word = word.trim();
            if (word.isEmpty()) {
                continue;
            }
            // Takes initials from up to three words: "Ado-Odo/Ota" gives AOO.
            code += word.charAt(0);
            if (code.length() == 3) {
                break;
            }
        }
        // A single word of three or more letters uses its first three letters: "Ikeja" gives IKE.
        if (words.length == 1 && code.length() < 3 && words[0].length() > 2) {
            code = words[0].substring(0, 3);
        }
        // For two words, two letters of the first plus the initial of the second: "Ado Ekiti"
        // gives ADE. Once this runs, the code has three letters and the next rule no longer
        // applies.
        if (words.length == 2 && code.length() == 2 && words[0].length() > 1) {
            code = words[0].substring(0, 2) + words[1].charAt(0);
        }
        // Reached only when the first word is one letter long: "I Bar" gives IBA.
        if (words.length == 2 && code.length() == 2 && words[1].length() > 1) {
            code = words[0].charAt(0) + words[1].substring(0, 2);
        }
        // Short results are padded with X to reach three characters, e.g. "Ek" gives EKX.
        while (code.length() < 3) {
            code += "X";
        }
        return code;
    }
}
