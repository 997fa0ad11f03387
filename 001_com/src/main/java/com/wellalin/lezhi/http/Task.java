/*
 * Base for background jobs: run calls execute, and only for a non-null result with needStore still
 * true does it mark the task changed and push the result to its observers. Calling
 * needStore(false) silences it.
 */
package com.wellalin.lezhi.http;

import java.util.Observable;

/**
 * 任务实体对象
 */
public abstract class Task<T> extends Observable implements Runnable {
    private boolean needStore = true;
    private String source;

    public Task(String source) {
        this.source = source;
    }

    public void needStore(boolean isChange) {
        this.needStore = isChange;
    }

    public String getSource() {
        return source;
    }

    @Override
    public void run() {
        T result = execute();
        if (result != null && isChange()) {
            setChanged();
            notifyObservers(result);
        }
    }

    public boolean isChange() {
        return needStore;
    }

    public abstract T execute();
}
