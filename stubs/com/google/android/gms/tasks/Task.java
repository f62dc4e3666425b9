// Stand-in for Google Play services' Task (sign-in service, not rebuilt): an already finished
// task that holds either its result or the exception it failed with.
package com.google.android.gms.tasks;

public class Task<TResult> {
	private final TResult mResult;
	private final Exception mException;

	public Task(TResult result, Exception exception) {
		mResult = result;
		mException = exception;
	}

	public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
		if (exceptionType.isInstance(mException)) {
			throw exceptionType.cast(mException);
		}
		// A failure of another type returns the result here; the real Task throws
		// RuntimeExecutionException.
		return mResult;
	}
}
