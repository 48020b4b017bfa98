package com.velbedor.lens.world.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain values and lists (kept as Gson JSON) in the app's SharedPreferences.
 */
public class SharedPreUtils {

    private static SharedPreUtils instance;
    private final SharedPreferences sp;

    private SharedPreUtils(Context context) {
        sp = context.getSharedPreferences("share_data", Context.MODE_PRIVATE);
    }

    /**
     * Called by QBApp at start.
     */
    public static void init(Context context) {
        instance = new SharedPreUtils(context);
    }

    public static SharedPreUtils getInstance() {
        return instance;
    }

    /**
     * The value is stored by its type: String, Integer, Boolean, Float or Long.
     */
    public void setParam(String key, Object object) {
        SharedPreferences.Editor editor = sp.edit();
        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, String.valueOf(object));
        }
        editor.apply();
    }

    /**
     * Reads the value with the type of defaultObject, which is also returned when the key is absent.
     */
    public Object getParam(String key, Object defaultObject) {
        if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        return sp.getString(key, defaultObject == null ? null : String.valueOf(defaultObject));
    }

    public <T> void setDataList(String tag, List<T> dataList) {
        sp.edit().putString(tag, new Gson().toJson(dataList)).apply();
    }

    /**
     * An empty list when nothing is stored under tag.
     */
    public <T> List<T> getDataList(String tag) {
        String json = sp.getString(tag, null);
        if (json == null) {
            return new ArrayList<>();
        }
        List<T> list = new Gson().fromJson(json, new TypeToken<ArrayList<T>>() {}.getType());
        return list == null ? new ArrayList<>() : list;
    }

    public void clearAllData() {
        sp.edit().clear().apply();
    }
}
