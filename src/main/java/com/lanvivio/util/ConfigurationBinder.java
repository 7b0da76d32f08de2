package com.lanvivio.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

public class ConfigurationBinder {
	
	/**
	 * Binds configuration parameters to a builder object using reflection.
	 * 
	 * @param builder The builder object to configure
	 * @param clientConfig The Struct containing configuration parameters
	 * @return The same builder instance, configured with the provided parameters
	 * @param <T> The type of the builder
	 */
	
	public static <T> T bind(T builder, @Nullable Struct clientConfig)  {
		return bind(builder, clientConfig, null);
	}
	
	/**
	 * Each key must equal a public one-argument method name exactly, with no "set" prefix. A
	 * failing key is logged and reported, and never stops the remaining keys.
	 */
	@VisibleForTesting
	public static <T> T bind(T builder, @Nullable Struct clientConfig, @Nullable BindingObserver observer)  {
		
		if (builder==null) {
			throw new IllegalArgumentException("Builder cannot be null");
		}
		
		if (clientConfig==null || clientConfig.getFieldsMap().isEmpty()) {
			Logger.debug("No client configuration provided, using default settings");
			return builder;
		}
		
		Logger.info("Configuring {} with {} configuration parameters", 
			builder.getClass().getSimpleName(), 
			clientConfig.getFieldsMap().size());
		
		// Get all public methods from the builder
		Method[] methods = builder.getClass().getMethods();
		
		// Apply each configuration parameter
		for (String key : clientConfig.getFieldsMap().keySet()) {
			Value configValue = clientConfig.getFieldsMap().get(key);
			
			// Find matching setter method
			Method matchingMethod = findMatchingSetterMethod(methods, key);
			if (matchingMethod==null) {
				String availableMethods = getAvailableSetterMethods(methods);
				Logger.warn("No matching setter method found for configuration key '{}'. Available methods: {}", 
					key, availableMethods);
				if (observer != null) {
					observer.onFailedBinding(key, "No matching method", availableMethods);
				}
				continue;
			}
			
			// Convert Protocol Buffer Value to appropriate Java type
			Class<?> parameterType = matchingMethod.getParameterTypes()[0];
			// A null result always means failure, so a NULL_VALUE can never set a field to null.
			Object convertedValue = convertProtobufValue(configValue, parameterType, key, observer);
			
			if (convertedValue==null) {
				Logger.warn("Failed to convert configuration value for key '{}' to type {}", 
					key, parameterType.getSimpleName());
				if (observer != null) {
					observer.onFailedBinding(key, "Type conversion failed", "Expected: " + parameterType.getSimpleName());
				}
				continue;
			}
			
			// Invoke the setter method
			try {
				matchingMethod.invoke(builder, convertedValue);
				// The observer sees at most one binding callback per key. A conversion error adds
				// one onConversionError before the onFailedBinding.
				Logger.info("Successfully configured '{}' = {} ({})", 
					key, convertedValue, convertedValue.getClass().getSimpleName());
				if (observer != null) {
					observer.onSuccessfulBinding(key, convertedValue, matchingMethod.getName(), parameterType);
				}
			} catch (Exception e) {
				Logger.error(e, "Failed to invoke setter method '{}' with value '{}': {}", 
					matchingMethod.getName(), convertedValue, e.getMessage());
				if (observer != null) {
					observer.onFailedBinding(key, "Method invocation failed: " + e.getMessage(), matchingMethod.getName());
				}
			}
		}
		
		return builder;
		
	}
	
	private static @Nullable Method findMatchingSetterMethod(Method[] methods, String key) {
		for (Method method : methods) {
			if (method.getName().equals(key) && method.getParameterCount()==1) {
				Class<?> paramType = method.getParameterTypes()[0];
				if (isSupportedParameterType(paramType)) {
					return method;
				}
			}
		}
		return null;
	}
	
	/**
	 * Must stay aligned with the branches in convertProtobufValue. Primitives and boxed types are
	 * both listed because a builder may declare either.
	 */
	private static boolean isSupportedParameterType(Class<?> paramType) {
		return paramType==String.class 
			|| paramType==boolean.class 
			|| paramType==Boolean.class
			|| paramType==int.class || paramType==Integer.class
			|| paramType==long.class || paramType==Long.class
			|| paramType==double.class || paramType==Double.class
			|| paramType==Duration.class
			|| paramType==URI.class;
	}
	
	private static @Nullable Object convertProtobufValue(Value value, Class<?> targetType, String key, @Nullable BindingObserver observer) {
		try {
			switch (value.getKindCase()) {
				case STRING_VALUE -> {
					String stringValue = value.getStringValue();
					if (targetType==String.class) {
						return stringValue;
					} else if (targetType==URI.class) {
						// Invalid URI syntax throws IllegalArgumentException, which the catch
						// below reports as a conversion error.
						return URI.create(stringValue);
					}
					// A plain type mismatch returns null without onConversionError, so only
					// onFailedBinding reports it.
					return null;
				}
				case NUMBER_VALUE -> {
					// Struct numbers are always doubles, so every numeric target is derived from
					// one.
					double numberValue = value.getNumberValue();
					if (targetType==int.class || targetType==Integer.class) {
						if (numberValue < Integer.MIN_VALUE || numberValue > Integer.MAX_VALUE) {
							String error = "Number value " + numberValue + " is outside int range";
							Logger.warn("Number value {} for key '{}' is outside int range", numberValue, key);
							if (observer != null) {
								observer.onConversionError(key, value, targetType, error);
							}
							return null;
						}
						// Fractions truncate toward zero, so 2.9 becomes 2.
						return (int) numberValue;
					} else if (targetType==long.class || targetType==Long.class) {
						// The cast clamps out-of-range values to Long.MIN_VALUE or Long.MAX_VALUE
						// and turns NaN into 0.
						return (long) numberValue;
					} else if (targetType==double.class || targetType==Double.class) {
						return numberValue;
					} else if (targetType==Duration.class) {
						// Assume number is in seconds, convert to Duration
						return Duration.ofMillis((long)(numberValue * 1000));
					}
					return null;
				}
				case BOOL_VALUE -> {
					boolean boolValue = value.getBoolValue();
					if (targetType==boolean.class || targetType==Boolean.class) {
						return boolValue;
					}
					return null;
				}
				case NULL_VALUE -> {
					if (!targetType.isPrimitive()) {
						return null;
					}
					return null;
				}
				// This branch covers struct, list and unset values.
				default -> {
					String error = "Unsupported Protocol Buffer value type '" + value.getKindCase() + "'";
					Logger.warn("Unsupported Protocol Buffer value type '{}' for key '{}'", value.getKindCase(), key);
					if (observer != null) {
						observer.onConversionError(key, value, targetType, error);
					}
					return null;
				}
			}
		} catch (Exception e) {
			String error = "Exception during conversion: " + e.getMessage();
			Logger.error(e, "Error converting value for key '{}': {}", key, e.getMessage());
			if (observer != null) {
				observer.onConversionError(key, value, targetType, error);
			}
			return null;
		}
	}
	
	/**
	 * This text is used only in log and observer messages. It lists every supported one-argument
	 * method, whatever its name.
	 */
	private static String getAvailableSetterMethods(Method[] methods) {
		StringBuilder sb = new StringBuilder();
		for (Method method : methods) {
			if (method.getParameterCount()==1 && isSupportedParameterType(method.getParameterTypes()[0])) {
				if (sb.length()>0) sb.append(", ");
				sb.append(method.getName()).append("(").append(method.getParameterTypes()[0].getSimpleName()).append(")");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Observer interface for tracking configuration binding operations.
	 */
	@VisibleForTesting
	public interface BindingObserver {
		
		/**
		 * Called when a configuration value is successfully bound to a builder method.
		 * 
		 * @param key The configuration key
		 * @param value The converted value
		 * @param methodName The name of the setter method called
		 * @param parameterType The type of the method parameter
		 */
		void onSuccessfulBinding(String key, Object value, String methodName, Class<?> parameterType);
		
		/**
		 * Called when a configuration value fails to bind.
		 * 
		 * @param key The configuration key
		 * @param reason The reason for failure
		 * @param details Additional details about the failure
		 */
		void onFailedBinding(String key, String reason, String details);
		
		/**
		 * Called when a Protocol Buffer value cannot be converted to the target type.
		 * 
		 * @param key The configuration key
		 * @param protobufValue The Protocol Buffer value that couldn't be converted
		 * @param targetType The expected target type
		 * @param error The conversion error message
		 */
		void onConversionError(String key, Value protobufValue, Class<?> targetType, String error);
		
	}
	
}
