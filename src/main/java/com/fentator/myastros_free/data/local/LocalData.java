/*
 * Keeps the saved persons, the chosen current person and the saved cities in memory and mirrors
 * them to one JSON file. load reads the file once into a new instance. Every mutator changes the
 * lists and then calls save, which rewrites the whole file as an object holding a persons array, a
 * cities array and the current name. Persons and the current person are matched by name, and
 * saving a person or city under an existing name replaces the old entry and moves the new one to
 * the end.
 */
package com.fentator.myastros_free.data.local;

import co.com.fentator.commons.util.Logger;
import co.com.fentator.commons.util.StorageUtils;

import com.fentator.myastros_free.model.BirthInfo;
import com.fentator.myastros_free.model.CityInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The persons, the current person and the cities, kept in one JSON file under the storage base
 * folder. Every change is written at once.
 */
public class LocalData {

    private final File file;
    private final List<BirthInfo> persons = new ArrayList<>();
    private final List<CityInfo> cities = new ArrayList<>();
    /**
     * Holds only the name of the current person, which getCurrent looks up in persons on each
     * call.
     */
    private String current;

    private LocalData(File file) {
        this.file = file;
    }

    /**
     * Reads the data file; a missing or unreadable file gives empty data that is saved there.
     */
    public static LocalData load() {
        LocalData data = new LocalData(new File(StorageUtils.getBaseDirectory(), "astros.json"));
        if (!data.file.exists()) {
            return data;
        }
        try (InputStream in = new FileInputStream(data.file)) {
            // The buffer is sized to the file, and the loop keeps reading until it is full, since
            // one read call may return fewer bytes.
            byte[] bytes = new byte[(int) data.file.length()];
            int read = 0;
            while (read < bytes.length) {
                read += in.read(bytes, read, bytes.length - read);
            }
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // Both arrays are required: getJSONArray throws when a key is absent, and the catch
            // below then logs and returns whatever had been added so far.
            JSONArray persons = json.getJSONArray("persons");
            for (int i = 0; i < persons.length(); i++) {
                data.persons.add(toBirthInfo(persons.getJSONObject(i)));
            }
            JSONArray cities = json.getJSONArray("cities");
            for (int i = 0; i < cities.length(); i++) {
                data.cities.add(toCity(cities.getJSONObject(i)));
            }
            // Reads back as null when save wrote no current name, because putting null into a
            // JSONObject removes the key.
            data.current = json.optString("current", null);
        } catch (IOException | JSONException e) {
            Logger.error("LocalData", "Cannot read " + data.file, e);
        }
        return data;
    }

    public List<BirthInfo> getPersons() {
        return persons;
    }

    public BirthInfo getCurrent() {
        for (BirthInfo info : persons) {
            // Returns the first person with that name, or null when current is null or matches
            // nobody.
            if (info.getName().equals(current)) {
                return info;
            }
        }
        return null;
    }

    public void setCurrent(String name) {
        current = name;
        save();
    }

    public void savePerson(BirthInfo info) {
        // Drops any stored person of the same name first, so names stay unique and the newest copy
        // goes last.
        remove(info.getName());
        persons.add(info);
        save();
    }

    public void deletePerson(String name) {
        remove(name);
        // name must not be null here; clearing current keeps getCurrent from pointing at a deleted
        // name.
        if (name.equals(current)) {
            current = null;
        }
        save();
    }

    private void remove(String name) {
        // Iterates backwards so removing an entry does not shift the indices still to be checked.
        for (int i = persons.size() - 1; i >= 0; i--) {
            if (persons.get(i).getName().equals(name)) {
                persons.remove(i);
            }
        }
    }

    /**
     * The last city saved.
     */
    public CityInfo getCity() {
        return cities.isEmpty() ? null : cities.get(cities.size() - 1);
    }

    public void saveCity(CityInfo city) {
        for (int i = cities.size() - 1; i >= 0; i--) {
            String name = cities.get(i).getName();
            // A null name on either side never matches, so such cities are always appended without
            // replacing anything.
            if (name != null && name.equals(city.getName())) {
                cities.remove(i);
            }
        }
        // Appended last, which makes it the one getCity returns.
        cities.add(city);
        save();
    }

    /**
     * Synchronized so two writes do not interleave; the whole file is rebuilt from memory each
     * time.
     */
    private synchronized void save() {
        try {
            JSONObject json = new JSONObject();
            JSONArray jsonPersons = new JSONArray();
            for (BirthInfo info : persons) {
                jsonPersons.put(toJson(info));
            }
            JSONArray jsonCities = new JSONArray();
            for (CityInfo city : cities) {
                jsonCities.put(toJson(city));
            }
            json.put("persons", jsonPersons);
            json.put("cities", jsonCities);
            json.put("current", current);
            // Creates the base folder on the first write.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            Logger.error("LocalData", "Cannot write " + file, e);
        }
    }

    private static JSONObject toJson(BirthInfo info) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", info.getName());
        json.put("gmtDate", info.getGMTDate().getTimeInMillis());
        json.put("city", toJson(info.getCity()));
        json.put("residence", toJson(info.getResidence()));
        return json;
    }

    private static Object toJson(CityInfo city) throws JSONException {
        if (city == null) {
            // JSONObject.NULL keeps the key present with a JSON null, which optJSONObject reads
            // back as null.
            return JSONObject.NULL;
        }
        JSONObject json = new JSONObject();
        json.put("name", city.getName());
        json.put("latitude", city.getLatitude());
        json.put("longitude", city.getLongitude());
        json.put("gmt", city.getGmt());
        return json;
    }

    private static BirthInfo toBirthInfo(JSONObject json) throws JSONException {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The stored millis are the UT instant, restored into a GMT calendar.
        date.setTimeInMillis(json.getLong("gmtDate"));
        return new BirthInfo(json.getString("name"), date,
                toCity(json.optJSONObject("city")), toCity(json.optJSONObject("residence")));
    }

    private static CityInfo toCity(JSONObject json) {
        if (json == null) {
            return null;
        }
        CityInfo city = new CityInfo();
        city.setName(json.optString("name", null));
        // Missing coordinates and a missing offset default to 0.
        city.setLatitude(json.optDouble("latitude", 0));
        city.setLongitude(json.optDouble("longitude", 0));
        city.setGmt((float) json.optDouble("gmt", 0));
        return city;
    }
}
