/*
 * Adds one throwable to another's suppressed list through reflection, using a Method looked up
 * once when MethodCache is first loaded. Both arguments are null-checked with Kotlin's Intrinsics,
 * and any failure, including reflection errors, is rethrown unchanged. When no matching method
 * exists, addSuppressed does nothing.
 */
package exceptions;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

public class SuppressionHelper
{
	public void addSuppressed(Throwable cause, Throwable exception)
	{
		try
		{
			Intrinsics.checkNotNullParameter(cause, "cause");
			Intrinsics.checkNotNullParameter(exception, "exception");

			Method method = MethodCache.addSuppressedMethod;

			if (method != null)
				method.invoke(cause, exception);
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	public Random createStackTraceBuilder()
	{
		return new FallbackThreadLocalRandom();
	}

	// Rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T lets a checked exception be thrown without a throws clause; the return
		// type only lets callers write throw rethrow(...).
		throw (T) thrown;
	}

	// Throwable's suppression methods, looked up once by reflection
	private static final class MethodCache
	{
		public static final MethodCache INSTANCE = new MethodCache();
		public static final Method addSuppressedMethod;
		public static final Method getSuppressedMethod;

		static
		{
			Method[] methods = Throwable.class.getMethods();
			Intrinsics.checkNotNullExpressionValue(methods, "throwableMethods");

			Method found = null;

			// Picks the first public addSuppressed whose single parameter is Throwable; found
			// stays null if none matches.
			for (Method method : methods)
			{
				if (Intrinsics.areEqual(method.getName(), "addSuppressed"))
				{
					Class[] parameterTypes = method.getParameterTypes();
					Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");

					if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class))
					{
						found = method;
						break;
					}
				}
			}

			addSuppressedMethod = found;

			found = null;

			// getSuppressed is matched by name alone.
			for (Method method : methods)
			{
				if (Intrinsics.areEqual(method.getName(), "getSuppressed"))
				{
					found = method;
					break;
				}
			}

			getSuppressedMethod = found;
		}
	}
}
