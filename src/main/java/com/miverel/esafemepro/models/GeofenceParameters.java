package com.miverel.esafemepro.models;

public class GeofenceParameters
{
    private int mUndefArea = 10;              // Rayon zone non définie autour de chaque zone
    private Area mArea1 = new Area();         // Zone 1 : rayon + cercle concentrique
    private Area mArea2 = new Area();         // Zone 2 : rayon + cercle concentrique
    private Area mArea3 = new Area();         // Zone 3 : rayon + cercle concentrique
    private Area mArea4 = new Area();         // Zone 4 : rayon + cercle concentrique
    private Area mArea5 = new Area();         // Zone 5 : rayon + cercle concentrique

    public void setUndefArea(int undefArea) {
        if (undefArea < 10) return;
        this.mUndefArea = undefArea;
    }

    public int getUndefArea() {
        return mUndefArea;
    }

    public void setArea1(Area area1) {
        this.mArea1 = area1;
    }

    public Area getArea1() {
        return mArea1;
    }

    public void setArea2(Area area2) {
        this.mArea2 = area2;
    }

    public Area getArea2() {
        return mArea2;
    }

    public void setArea3(Area area3) {
        this.mArea3 = area3;
    }

    public Area getArea3() {
        return mArea3;
    }

    public void setArea4(Area area4) {
        this.mArea4 = area4;
    }

    public Area getArea4() {
        return mArea4;
    }

    public void setArea5(Area area5) {
        this.mArea5 = area5;
    }

    public Area getArea5() {
        return mArea5;
    }
}
