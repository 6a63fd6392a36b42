/*
 * Reads and writes user options as string values in DatabaseRegistry's properties, and each setter
 * calls DatabaseRegistry.commit right after storing its value. Booleans are stored as "true" or
 * "false", and only the exact string "true" reads back as true.
 */
package com.borland.dbtools.jdbcx.common;

import com.borland.dbtools.jdbcx.dbregistry.DatabaseRegistry;

public class Preferences {
    /**
     * Property names under which each option is stored.
     */
    final static String generateCatalogKey = "generateCatalog";
    final static String useTransactionsKey = "useTransactions";
    final static String tnsNamesKey = "tnsnames";
    final static String rememberPasswordsKey = "rememberPasswords";
    final static String loadOptionKey = "loadOption";
    final static String liveQueryKey = "liveQuery";

    final static String falseValue = "false";
    final static String trueValue = "true";

    //  get the useTransactions property value
    public static boolean getUseTransactions() {
        // Passes "true" as the default, so an unset key reads as true.
        String useTransactions = DatabaseRegistry.getProperties().getProperty(useTransactionsKey, trueValue);
        return (getBooleanValue(useTransactions));
    }

    public static void setUseTransactions(boolean b) {
        DatabaseRegistry.getProperties().put(useTransactionsKey, (b ? trueValue : falseValue));
        DatabaseRegistry.commit();
    }

    //  get the generateCatalog property value
    public static boolean getGenerateCatalog() {
        // The only option read here with no setter.
        String generateCatalog = DatabaseRegistry.getProperties().getProperty(generateCatalogKey, trueValue);
        return (getBooleanValue(generateCatalog));
    }

    public static void setTnsNames(String s) {
        DatabaseRegistry.getProperties().put(tnsNamesKey, s);
        DatabaseRegistry.commit();
    }

    //  get the tnsNames property value
    public static String getTnsNames() {
        // Passes an empty string as the default; ReadTnsNames treats an empty value as no
        // configured path.
        String tnsNames = DatabaseRegistry.getProperties().getProperty(tnsNamesKey, "");
        return (tnsNames);
    }

    public static void setRememberPasswords(boolean b) {
        DatabaseRegistry.getProperties().put(rememberPasswordsKey, (b ? trueValue : falseValue));
        DatabaseRegistry.commit();
    }

    //  get the rememberPasswords property value
    public static boolean getRememberPasswords() {
        String savePasswords = DatabaseRegistry.getProperties().getProperty(rememberPasswordsKey, trueValue);
        return (getBooleanValue(savePasswords));
    }

    public static void setLoadOption(int loadType) {
        // The value is normalized before storing, so setLoadOption(3) stores "2".
        String loadTypeStr = String.valueOf(normalizeLoadOption(loadType));
        DatabaseRegistry.getProperties().put(loadOptionKey, loadTypeStr);
        DatabaseRegistry.commit();
    }

    // only 0, 2 and 4 are valid load options; anything else falls back to 2
    static int normalizeLoadOption(int loadType) {
        switch (loadType) {
            case 0:
            case 2:
            case 4:
                break;
            default:
                loadType = 2;
                break;
        }

        return loadType;
    }

    //  get the loadOption property value
    public static int getLoadOption() {
        // Example: a stored "4" reads as 4, a stored "3" is normalized to 2, and an unset key
        // gives "", which fails to parse and also yields 2.
        int loadOption = 2;
        String loadOptionStr = DatabaseRegistry.getProperties().getProperty(loadOptionKey, "");
        try {
            loadOption = Integer.parseInt(loadOptionStr);
        } catch (NumberFormatException nfe) {
            loadOption = 2;
        }
        loadOption = normalizeLoadOption(loadOption);
        return (loadOption);
    }

    public static void setLiveQuery(boolean b) {
        DatabaseRegistry.getProperties().put(liveQueryKey, (b ? trueValue : falseValue));
        DatabaseRegistry.commit();
    }

    //  get the liveQuery property value
    public static boolean getLiveQuery() {
        String liveQuery = DatabaseRegistry.getProperties().getProperty(liveQueryKey, trueValue);
        return (getBooleanValue(liveQuery));
    }

    /**
     * Comparison is case-sensitive: "TRUE", null and any other text give false.
     */
    private static boolean getBooleanValue(String value) {
        boolean result = false;
        if ((value != null) && (value.equals(trueValue))) {
            result = true;
        }
        return result;
    }
}
