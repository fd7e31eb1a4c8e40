/*
 * Converts untyped values to a requested type. A value already of that type is returned as is;
 * otherwise conversion happens only within Double/Float and within Long/Integer, and anything else
 * yields the default or null. requireValue turns a missing result into InvalidValueException, and
 * getFloat into a caller's fallback.
 */
package io.quarara;

final class ValueConverter {

	static float getFloat(Object value, float def) {
		Float result = castValue(value, Float.class, null);
		return result == null ? def : result;
	}

	@SuppressWarnings("unchecked")
	static <T> T getValue(Object value, Class<T> clazz) {
		return castValue(value, clazz, null);
	}

	@SuppressWarnings("unchecked")
	static <T> T castValue(Object value, Class<T> clazz, T defaultValue) {
		if (value == null)
			return defaultValue;

		// Primitive classes such as float.class are never assignable from a boxed value's class,
		// so for them this test fails and the number branches below convert.
		if (clazz.isAssignableFrom(value.getClass())) {
			return (T) value;
		}

		Number number = null;

		// Floating and integral types never cross: an Integer requested as Double gives null, so
		// the default is returned.
		if (clazz.equals(Double.class) || clazz.equals(double.class)) {
			number = toDouble(value);
		}

		if (clazz.equals(Float.class) || clazz.equals(float.class)) {
			number = toFloat(value);
		}

		if (clazz.equals(Long.class) || clazz.equals(long.class)) {
			number = toLong(value);
		}

		if (clazz.equals(Integer.class) || clazz.equals(int.class)) {
			number = toInt(value);
		}

		return number == null ? defaultValue : (T) number;
	}

	private static Double toDouble(Object value) {
		if (value instanceof Double) return (double) value;
		if (value instanceof Float) return ((Float) value).doubleValue();
		else return null;
	}

	private static Float toFloat(Object value) {
		// Double to float narrows, so precision can drop and very large values become infinity.
		if (value instanceof Double) return ((Double) value).floatValue();
		if (value instanceof Float) return (float) value;
		else return null;
	}

	private static Integer toInt(Object value) {
		// Long to int keeps only the low 32 bits, so values outside int range wrap.
		if (value instanceof Long) return ((Long) value).intValue();
		if (value instanceof Integer) return (int) value;
		else return null;
	}

	private static Long toLong(Object value) {
		if (value instanceof Long) return (long) value;
		if (value instanceof Integer) return ((Integer) value).longValue();
		else return null;
	}

	@SuppressWarnings("unchecked")
	static <T> T requireValue(Object value, Class<T> clazz) throws InvalidValueException {
		T result = castValue(value, clazz, null);

		if (result == null)
			throw new InvalidValueException("Value required");

		return result;
	}

}
