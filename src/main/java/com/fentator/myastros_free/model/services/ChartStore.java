package com.fentator.myastros_free.model.services;

import co.com.fentator.commons.util.SettingsManager;
import co.com.fentator.commons.util.StorageUtils;

import com.fentator.myastros_free.data.local.LocalData;
import com.fentator.myastros_free.model.BirthInfo;
import com.fentator.myastros_free.model.ChartSpec.ChartType;
import com.fentator.myastros_free.model.CityInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's store: the saved persons, the current person and the last city, kept in LocalData, and
 * the user's settings, kept by the SettingsManager.
 */
public class ChartStore {

    private static final Settings settings = new Settings();
    private static LocalData data;

    public static Settings getSettings() {
        return settings;
    }

    public static synchronized void setData(LocalData localData) {
        data = localData;
    }

    /**
     * The saved data is read on first use; ChartActivity reloads it once storage is granted.
     */
    private static synchronized LocalData data() {
        if (data == null) {
            data = LocalData.load();
        }
        return data;
    }

    /**
     * The current person, or null when none is chosen.
     */
    public static BirthInfo getBirthInfo() {
        return data().getCurrent();
    }

    public static void setCurrent(BirthInfo info) {
        data().setCurrent(info == null ? null : info.getName());
    }

    /**
     * Saves the person under its name, replacing a person of the same name.
     */
    public static void save(BirthInfo info) {
        data().savePerson(info);
    }

    public static void delete(String name) {
        data().deletePerson(name);
    }

    /**
     * A copy, in the order of getBirthInfos().
     */
    public static List<String> getNames() {
        List<String> names = new ArrayList<>();
        for (BirthInfo info : data().getPersons()) {
            names.add(info.getName());
        }
        return names;
    }

    public static List<BirthInfo> getBirthInfos() {
        return new ArrayList<>(data().getPersons());
    }

    /**
     * The last city used, or null.
     */
    public static CityInfo getCity() {
        return data().getCity();
    }

    public static void saveCity(CityInfo city) {
        data().saveCity(city);
    }

    /**
     * The user's settings.
     */
    public static class Settings {
        private static final int DEFAULT_ORB = 6;
        private static final int MAX_ORB = 10;
        private static final int FREE_PERSON_LIMIT = 3;

        private SettingsManager manager() {
            return SettingsManager.getInstance();
        }

        public int getChartType() {
            return manager().getInt("chart.type", 0);
        }

        public void setChartType(int ordinal) {
            manager().putInt("chart.type", ordinal);
        }

        /**
         * 0 chart, 1 energies, 2 text.
         */
        public int getViewType() {
            return manager().getInt("chart.view", 0);
        }

        public void setViewType(int view) {
            manager().putInt("chart.view", view);
        }

        public int getOrb(ChartType type) {
            return manager().getInt("orb." + type.name(), DEFAULT_ORB);
        }

        public void setOrb(ChartType type, int orb) {
            manager().putInt("orb." + type.name(), orb);
        }

        public int getMaxOrb() {
            return MAX_ORB;
        }

        public String getExportFolder() {
            return manager().getString("export.folder",
                    StorageUtils.getBaseDirectory() + File.separator + "exports");
        }

        public void setExportFolder(String folder) {
            manager().putString("export.folder", folder);
        }

        public int getPersonLimit() {
            return manager().getInt("person.limit", FREE_PERSON_LIMIT);
        }

        public void setPersonLimit(int limit) {
            manager().putInt("person.limit", limit);
        }
    }
}
