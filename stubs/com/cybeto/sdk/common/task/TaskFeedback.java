package com.cybeto.sdk.common.task;

/** Stand-in for the offers SDK: the progress of one of its tasks. */
public interface TaskFeedback<T> {
    void onStart();

    void onCancel();

    void onResults(T payload);

    void onFinish(T result);

    void onError(Exception e);
}
