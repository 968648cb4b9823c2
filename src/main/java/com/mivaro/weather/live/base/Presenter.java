package com.mivaro.weather.live.base;

/**
 * Abstract presenter.
 * <p>
 * This class contains a basic implementation of View attachment
 * to the presenter
 */
public  abstract class Presenter<V extends MvpView> {

    /**
     * Null until attachView is called and again after detachView.
     */
    private V view;

    /**
     * Detaches the view from this presenter.
     */
    public  void detachView() {
        view = null;
    }

    /**
     * Set or attach the view to this presenter
     */
    public  void attachView(V view) {
        this.view = view;
    }

    /**
     * May return null, so callers must check before using the view.
     */
    public V getView() {
        return view;
    }
}
