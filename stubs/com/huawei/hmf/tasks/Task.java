// A stand-in for Huawei's hmf Task type (HMS Core SDK), which is not served here: a finished or
// pending result with its value or failure.
package com.huawei.hmf.tasks;

public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();
}
