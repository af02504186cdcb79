/* Stand-in for the maker's tools: reflection by imported class name, boxed arguments matching primitive parameters. */
package com.mob.tools.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ReflectHelper {
	private static final HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>();

	public static synchronized String importClass(String name) throws Throwable {
		Class<?> cls = Class.forName(name);
		classes.put(cls.getSimpleName(), cls);
		return cls.getSimpleName();
	}

	public static Object newInstance(String className, Object[] args) throws Throwable {
		for (Constructor<?> c : classes.get(className).getConstructors()) {
			if (matches(c.getParameterTypes(), args)) {
				return c.newInstance(args);
			}
		}
		throw new NoSuchMethodException(className);
	}

	public static Object invokeStaticMethod(String className, String methodName, Object[] args) throws Throwable {
		return invoke(classes.get(className), null, methodName, args);
	}

	public static Object invokeInstanceMethod(Object receiver, String methodName, Object[] args) throws Throwable {
		return invoke(receiver.getClass(), receiver, methodName, args);
	}

	private static Object invoke(Class<?> cls, Object receiver, String name, Object[] args) throws Throwable {
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(name) && matches(m.getParameterTypes(), args)) {
				return m.invoke(receiver, args);
			}
		}
		throw new NoSuchMethodException(cls.getName() + "." + name);
	}

	private static boolean matches(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i];
			if (type.isPrimitive()) {
				// 基本类型与其包装类匹配
				type = Array.get(Array.newInstance(type, 1), 0).getClass();
			}
			if (args[i] != null && !type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

}
