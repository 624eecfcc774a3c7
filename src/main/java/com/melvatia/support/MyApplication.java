/*
 * Holds app-wide mutable state that screens share through the static instance returned by
 * getInstance, which onCreate sets once the process's Application object is created. Each field is
 * public and also has accessors, so direct access and getters read and write the same value. Lists
 * are kept by reference, so changes a caller makes to a list it passed in are seen by every other
 * reader. Nothing here synchronizes, so the fields are meant to be used from one thread, normally
 * the main one. onCreate starts crash reporting and the Facebook SDK before publishing the
 * instance.
 */
package com.melvatia.support;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.auth.PhoneAuthProvider;
import com.melvatia.DatabaseModels.UserGroupContactM;
import com.melvatia.DatabaseModels.UserMessageContacts;
import com.melvatia.model.GroupListModel;
import com.melvatia.model.MessageModel;
import com.melvatia.model.SelectContactM;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    /**
     * Starts true, so calls count as outgoing until setIsOutGoungCall(false) is called;
     * getIsOutGoingCall reads it.
     */
    public boolean isOutGoingCall = true;
    /**
     * Filled from Firebase phone authentication so a later step can ask for the code to be resent;
     * stays null until setmResendToken is called.
     */
    public PhoneAuthProvider.ForceResendingToken mResendToken;
    /**
     * Kept beside the resend token so the verification step can be finished after the code
     * arrives.
     */
    public String verificationId;
    public String addMessageType;
    public String selectedMessage;
    /**
     * This list and the other list fields below, except selectedGroupContactList, are null until a
     * setter or a direct write assigns them, so readers must check for null.
     */
    public List<SelectContactM> selectedContactMsgList;
    public List<UserMessageContacts> userMessageContacts;
    public String editMessageId;
    public String editMessageType;
    public List<UserGroupContactM> userGroupContactMS;
    public String editableGroupName;
    public String editableGroupId;
    public boolean isMsgOn=false;
    public String groupType;
    public String incomingCallNumber;
    public String incomingType;
    public boolean isMessageFrag = true;
    public String accountChangeMobileNo;
    public boolean isGeneralMessageCreated = false;
    public List<UserMessageContacts> generalMessageContacts;
    public String generalMessageId;
    public String generalMessage;
    public String facebookMessageId;
    public List<UserMessageContacts> deletedMessageContacts;
    /**
     * Starts as an empty string rather than null, as does deviceLanguage, so calling equals on it
     * is safe before any setter runs.
     */
    public String usingFrom = "";
    public String deviceLanguage = "";
    public List<MessageModel> userMsgsList;
    public boolean addingNewMsg = false;
    public boolean creatingGroupMsg = false;
    /**
     * Unlike the other lists, this one starts as an empty ArrayList, so callers may add to it
     * right away.
     */
    public List<GroupListModel> selectedGroupContactList = new ArrayList<>();
    public String skypeMessageId;
    /**
     * Shared with Utils: true means no progress loader is showing. showTransparentDialog sets it
     * false and hideTransparentProgressDialog sets it back to true, so a second show call does
     * nothing while a loader is already up.
     */
    public boolean canDrawLoader = true;
    /**
     * The only private flag here, so it is reached only through isHistoryUpdated and
     * setHistoryUpdated; it starts false.
     */
    private boolean isHistoryUpdated;
    public String whatsAppMessageId;

    public void setSkypeMessageId(String skypeMessageId) {
        this.skypeMessageId = skypeMessageId;
    }

    /**
     * Runs before onCreate, so MultiDex is installed before any class from a secondary dex file is
     * loaded.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fabric starts Crashlytics before the Facebook calls below, so crash reporting is already
        // running while they execute.
        Fabric.with(this, new Crashlytics());

        // sdkInitialize must run before activateApp, which logs an app-activation event through
        // the now-initialized SDK.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // The instance is published last; getInstance returns null to any code that runs before
        // this line, such as code run from attachBaseContext.
        mInstance = this;
    }

    public List<GroupListModel> getSelectedGroupContactList() {
        return selectedGroupContactList;
    }

    public void setSelectedGroupContactList(List<GroupListModel> selectedGroupContactList) {
        // Replaces the reference, so the default empty list is dropped, and passing null makes
        // later getters return null.
        this.selectedGroupContactList = selectedGroupContactList;
    }

    // <----------------------- singleton ---------------->
    private static MyApplication mInstance;

    /**
     * Returns the object set in onCreate; Utils relies on it being non-null whenever the loader is
     * shown or hidden.
     */
    public static MyApplication getInstance() {
        return mInstance;
    }

    public void setmResendToken(PhoneAuthProvider.ForceResendingToken mResendToken) {
        this.mResendToken = mResendToken;
    }

    public PhoneAuthProvider.ForceResendingToken getmResendToken() {
        return mResendToken;
    }

    public void setVerificationId(String verificationId) {
        this.verificationId = verificationId;
    }

    public String getVerificationId() {
        return verificationId;
    }

    public String getAddMessageType() {
        return addMessageType;
    }

    public void setAddMessageType(String addMessageType) {
        this.addMessageType = addMessageType;
    }

    public String getSelectedMessage() {
        return selectedMessage;
    }

    public void setSelectedMessage(String selectedMessage) {
        this.selectedMessage = selectedMessage;
    }

    public List<SelectContactM> getSelectedContactMsgList() {
        return selectedContactMsgList;
    }

    public void setSelectedContactMsgList(List<SelectContactM> selectedContactMsgList) {
        this.selectedContactMsgList = selectedContactMsgList;
    }

    public List<UserMessageContacts> getUserMessageContacts() {
        return userMessageContacts;
    }

    public void setUserMessageContacts(List<UserMessageContacts> userMessageContacts) {
        this.userMessageContacts = userMessageContacts;
    }

    public String getEditMessageId() {
        return editMessageId;
    }

    public void setEditMessageId(String editMessageId) {
        this.editMessageId = editMessageId;
    }

    public List<UserGroupContactM> getUserGroupContactMS() {
        return userGroupContactMS;
    }

    public void setUserGroupContactMS(List<UserGroupContactM> userGroupContactMS) {
        this.userGroupContactMS = userGroupContactMS;
    }

    public String getEditableGroupName() {
        return editableGroupName;
    }

    public void setEditableGroupName(String editableGroupName) {
        this.editableGroupName = editableGroupName;
    }

    public String getEditableGroupId() {
        return editableGroupId;
    }

    public void setEditableGroupId(String editableGroupId) {
        this.editableGroupId = editableGroupId;
    }

    /**
     * Getter and setter use the JavaBean pattern for a boolean named isMsgOn, so the accessor pair
     * is isMsgOn and setMsgOn.
     */
    public boolean isMsgOn() {
        return isMsgOn;
    }

    public void setMsgOn(boolean msgOn) {
        isMsgOn = msgOn;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getIncomingCallNumber() {
        return incomingCallNumber;
    }

    public void setIncomingCallNumber(String incomingCallNumber) {
        this.incomingCallNumber = incomingCallNumber;
    }

    public String getIncomingType() {
        return incomingType;
    }

    public void setIncomingType(String incomingType) {
        this.incomingType = incomingType;
    }

    public boolean isMessageFrag() {
        return isMessageFrag;
    }

    public void setMessageFrag(boolean messageFrag) {
        isMessageFrag = messageFrag;
    }

    public String getAccountChangeMobileNo() {
        return accountChangeMobileNo;
    }

    public void setAccountChangeMobileNo(String accountChangeMobileNo) {
        this.accountChangeMobileNo = accountChangeMobileNo;
    }

    public String getEditMessageType() {
        return editMessageType;
    }

    public void setEditMessageType(String editMessageType) {
        this.editMessageType = editMessageType;
    }

    public void setIsGeneralMessageCreated(boolean isGeneralMessageCreated) {
        this.isGeneralMessageCreated = isGeneralMessageCreated;
    }

    public void setGeneralMessageContacts(List<UserMessageContacts> generalMessageContacts) {
        this.generalMessageContacts = generalMessageContacts;
    }

    public void setGeneralMessageId(String generalMessageId) {
        this.generalMessageId = generalMessageId;
    }

    public void setGeneralMessage(String generalMessage) {
        this.generalMessage = generalMessage;
    }

    public void setFacebookMessageId(String facebookMessageId) {
        this.facebookMessageId = facebookMessageId;
    }

    public void setDeletedMessageContacts(List<UserMessageContacts> deletedMessageContacts) {
        this.deletedMessageContacts = deletedMessageContacts;
    }

    /**
     * Spelled setIsOutGoungCall while the getter is getIsOutGoingCall; both use the isOutGoingCall
     * field.
     */
    public void setIsOutGoungCall(boolean isOutGoingCall) {
        this.isOutGoingCall = isOutGoingCall;
    }

    public boolean getIsOutGoingCall() {
        return isOutGoingCall;
    }

    public String getUsingFrom() {
        return usingFrom;
    }

    public void setUsingFrom(String usingFrom) {
        this.usingFrom = usingFrom;
    }

    public String getDeviceLanguage() {
        return deviceLanguage;
    }

    public void setDeviceLanguage(String deviceLanguage) {
        this.deviceLanguage = deviceLanguage;
    }

    public List<MessageModel> getUserMsgsList() {
        return userMsgsList;
    }

    public void setUserMsgsList(List<MessageModel> userMsgsList) {
        this.userMsgsList = userMsgsList;
    }

    public void setAddingNewMsg(boolean addingNewMsg) {
        this.addingNewMsg = addingNewMsg;
    }

    public boolean isCreatingGroupMsg() {
        return creatingGroupMsg;
    }

    public void setCreatingGroupMsg(boolean creatingGroupMsg) {
        this.creatingGroupMsg = creatingGroupMsg;
    }

    /**
     * Read by Utils.showTransparentDialog to decide whether a new loader may be shown.
     */
    public boolean isCanDrawLoader() {
        return canDrawLoader;
    }

    /**
     * Utils calls this itself; setting it from outside changes whether the next show call draws a
     * loader.
     */
    public void setCanDrawLoader(boolean canDrawLoader) {
        this.canDrawLoader = canDrawLoader;
    }

    public boolean isHistoryUpdated() {
        return isHistoryUpdated;
    }

    public void setHistoryUpdated(boolean historyUpdated) {
        isHistoryUpdated = historyUpdated;
    }

    public String getWhatsAppMessageId() {
        return whatsAppMessageId;
    }

    public void setWhatsAppMessageId(String whatsAppMessageId) {
        this.whatsAppMessageId = whatsAppMessageId;
    }

}
