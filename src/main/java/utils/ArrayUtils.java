/*
 * Flattens an array of string arrays into one array, keeping their order.
 */
package utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayUtils {

    /**
     * Joins the arrays in order, e.g. {a,b} and {c} give {a,b,c}.
     */
    public static String[] concatArrays(String[][] arrays) {
        List<String> all = new ArrayList<>();
        // An empty outer array gives an empty result; a null inner array makes Arrays.asList throw
        // NullPointerException.
        for (String[] array : arrays) {
            all.addAll(Arrays.asList(array));
        }
        return all.toArray(new String[0]);
    }
}
