/*
 * RecyclerView holder base that stores the bound position and then calls onPositionSet, so
 * subclasses bind their views only after the new position is stored.
 */
package com.mivaro.weather.live.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder{
    private int position;

    public void setPosition(int position){
        this.position = position;
        onPositionSet();
    }
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    protected abstract void onPositionSet();
}
