/*
 * Generic presenter contract, parameterized by the type of view it accepts.
 */
package com.dorvonor.easyriding.car;

/**
 * A presenter talks to one view at a time: takeView attaches it, dropView detaches it.
 */
public interface BasePresenter<T> {

    void takeView(T view);

    void dropView();
}
