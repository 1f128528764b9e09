/*
 * Wraps java.util.Properties as a typed parameter map. Values are stored as strings through
 * setProperty, and each typed getter reads getString and parses the result. Getters with a default
 * return it when parsing fails, including on a missing key; those without one throw, and the Obj
 * variants return null for a missing key. Contents can be loaded from a Properties XML file, or
 * exported and imported as a JSON object of string values through Jackson.
 */
package jp.co.eldalio.uecs.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class MapParams extends Properties {

    public MapParams() {
        super();
    }

    /**
     * Jackson writes the map entries as a single JSON object.
     */
    public String exportJSON() throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(this);
    }

    public void importJSON(String json) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, String> map = mapper.readValue(json, new TypeReference<Map<String, String>>() {
        });
        // Null JSON values are dropped first, so a key set to null in the JSON keeps its current
        // value in this map rather than being removed.
        map.values().removeIf(Objects::isNull);
        this.putAll(map);
    }

    @Override
    public Object put(Object key, Object value){
        // Storing null deletes the key instead of passing null to the underlying Hashtable, which
        // rejects null values.
        if (value == null) return remove(key);
        return super.put(key, value);
    }

    /**
     * Expects the XML format read by Properties.loadFromXML; its entries become the initial
     * contents.
     */
    public MapParams(String xmlPath) throws IOException{
        InputStream in = new FileInputStream(xmlPath);
        super.loadFromXML(in);
    }

    public String getString(String name) {
        Object val = this.get(name);
        if (val != null)
            return val.toString();

        return null;
    }

    public String getString(String name, String defaultValue) {
        // The default applies only when the key is absent; an empty string is returned as stored.
        return getString(name) == null ? defaultValue : getString(name);
    }

    public short getShort(String name) {
        String val = this.getString(name);
        return Short.parseShort(val);
    }

    public short getShort(String name, short defaultValue) {
        // Any parse failure yields the default, for example a missing key, text such as "abc", or
        // 40000, which is outside the short range.
        try {
            return getShort(name);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public int getInt(String name) {
        String val = this.getString(name);
        return Integer.parseInt(val);
    }

    public int getInt(String name, int defaultValue) {
        try {
            return getInt(name);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns null only for a missing key; text that is present but not a number still throws
     * NumberFormatException.
     */
    public Integer getIntObj(String name) {
        String val = this.getString(name);
        return val != null ? Integer.parseInt(val) : null;
    }

    public float getFloat(String name) {
        String val = this.getString(name);
        return Float.parseFloat(val);
    }

    public float getFloat(String name, float defaultValue) {
        try {
            return getFloat(name);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public Float getFloatObj(String name) {
        String val = this.getString(name);
        return val != null ? Float.parseFloat(val) : null;
    }

    public double getDouble(String name) {
        String val = this.getString(name);
        return Double.parseDouble(val);
    }

    public double getDouble(String name, double defaultValue) {
        try {
            return getDouble(name);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public Double getDoubleObj(String name) {
        String val = this.getString(name);
        return val != null ? Double.parseDouble(val) : null;
    }

    public long getLong(String name) {
        String val = this.getString(name);
        return Long.parseLong(val);
    }

    public Long getLongObj(String name) {
        String val = this.getString(name);
        return val != null ? Long.parseLong(val) : null;
    }

    public long getLong(String name, long defaultValue) {
        try {
            return getLong(name);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String name) {
        String val = this.getString(name);
        return Boolean.parseBoolean(val);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        // Boolean.parseBoolean never throws, so any present value other than "true" in any letter
        // case gives false; the default is used only for a missing key.
        if (getString(name) == null) return defaultValue;
        try {
            return getBoolean(name);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public Date getDate(String name) {
        return getDateTime(name, "yyyy-MM-dd");
    }

    public Date getDateTime(String name) {
        return getDateTime(name, "yyyy-MM-dd HH:mm:ss");
    }

    public Class<?> getClassObject(String name) {
        try {
            // Only ClassNotFoundException becomes null, and the stored name must be a fully
            // qualified class name.
            return Class.forName(getString(name));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private Date getDateTime(String name, String format) {
        String val = this.getString(name);
        if (val == null) {
            return null;
        }

        // A longer stored value is cut to the pattern's length, so getDate reads the first ten
        // characters of a value written in the date-time pattern.
        if (val.length() > format.length()) {
            val = val.substring(0, format.length());
        }
        SimpleDateFormat fmt = new SimpleDateFormat(format);
        try {
            // A value that does not fit the pattern gives null rather than an exception.
            return fmt.parse(val);
        } catch (ParseException e) {
            return null;
        }
    }

    public void setString(String name, String val) {
        this.setProperty(name, val);
    }

    public void setShort(String name, short val) {
        this.setProperty(name, Short.toString(val));
    }

    public void setInt(String name, int val) {
        this.setProperty(name, Integer.toString(val));
    }

    public void setLong(String name, long val) {
        this.setProperty(name, Long.toString(val));
    }

    public void setFloat(String name, float val) {
        this.setProperty(name, Float.toString(val));
    }

    public void setDouble(String name, double val) {
        this.setProperty(name, Double.toString(val));
    }

    public void setBoolean(String name, boolean val) {
        this.setProperty(name, Boolean.toString(val));
    }

    public void setDate(String name, Date val) {
        // The pattern getDateTime parses, so getDate and getDateTime read the value back.
        setDate(name, val, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Any pattern can be written here, but getDate and getDateTime read back only values that
     * begin with their own fixed patterns.
     */
    public void setDate(String name, Date val, String format) {
        SimpleDateFormat fmt = new SimpleDateFormat(format);
        this.setProperty(name, fmt.format(val));
    }

}
