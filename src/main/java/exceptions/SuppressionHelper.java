package exceptions;

import java.lang.reflect.Method;

import m3.g_2;

public class SuppressionHelper
{
	public void addSuppressed(Throwable cause, Throwable exception)
	{
		try
		{
			g_2.e(cause, "cause");
			g_2.e(exception, "exception");

			// Null when the runtime's Throwable has no addSuppressed; the suppressed exception is
			// then silently dropped.
			Method method = MethodCache.addSuppressedMethod;

			if (method != null)
				method.invoke(cause, exception);
		}
		catch (Throwable thrown)
		{
			// Exceptions from reflection escape unwrapped, even checked ones.
			throw rethrow(thrown);
		}
	}

	public o3.c_2 createStackTraceBuilder()
	{
		return new o3.b_2();
	}

	// Rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The unchecked cast is erased, so checked throwables pass through without a throws
		// clause; the return type only lets callers write throw.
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
			g_2.d(methods, "throwableMethods");

			Method found = null;

			for (Method method : methods)
			{
				if (g_2.a(method.getName(), "addSuppressed"))
				{
					Class[] parameterTypes = method.getParameterTypes();
					g_2.d(parameterTypes, "it.parameterTypes");

					// Takes only the one-parameter overload whose parameter type is Throwable.
					if (g_2.a(c3.a_2.g(parameterTypes), Throwable.class))
					{
						found = method;
						break;
					}
				}
			}

			addSuppressedMethod = found;

			found = null;

			for (Method method : methods)
			{
				if (g_2.a(method.getName(), "getSuppressed"))
				{
					found = method;
					break;
				}
			}

			getSuppressedMethod = found;
		}
	}
}
