/*
 * Holds three on/off flags for call, text and Fb settings, each with its own getter and setter.
 * The empty constructor leaves all three false, as Java does for booleans. The other constructor
 * takes them in the order call, text, Fb.
 */
package com.melvatia.DatabaseModels;

public class SettingsM {

    boolean isSettingsCallOn;

    boolean isSettingsTextOn;

    boolean isSettingsFbOn;

    public SettingsM(){
    }

    public SettingsM(boolean isSettingsCallOn,boolean isSettingsTextOn,boolean isSettingsFbOn){
        this.isSettingsCallOn = isSettingsCallOn;
        this.isSettingsTextOn = isSettingsTextOn;
        this.isSettingsFbOn = isSettingsFbOn;
    }

    public boolean getIsSettingsCallOn() {
        return isSettingsCallOn;
    }

    public void setIsSettingsCallOn(boolean settingsCallOn) {
        isSettingsCallOn = settingsCallOn;
    }

    public boolean getIsSettingsTextOn() {
        return isSettingsTextOn;
    }

    public void setIsSettingsTextOn(boolean settingsTextOn) {
        isSettingsTextOn = settingsTextOn;
    }

    public boolean getIsSettingsFbOn() {
        return isSettingsFbOn;
    }

    public void setIsSettingsFbOn(boolean settingsFbOn) {
        isSettingsFbOn = settingsFbOn;
    }
}
