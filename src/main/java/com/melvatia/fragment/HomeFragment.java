/*
 * Hosts the home screen: two tabs that swap a message list or a group list into the activity's
 * frame, a button that starts adding a message or group, a reorder button and a popup for
 * notification settings. Tab clicks set selectedTab and the application-wide message-frag flag,
 * then replace the child list fragment by tag. The add button opens a type picker dialog that
 * writes addMessageType, nothingSelected and isSelectAllTypeMsg. Its Continue button reads those
 * fields with selectedTab and saved preference flags to choose between starting an activity,
 * showing a toast and prompting a store install.
 */
package com.melvatia.fragment;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvatia.R;
import com.melvatia.activity.AddGroupContactActivity;
import com.melvatia.activity.AddMessageActivity;
import com.melvatia.activity.HomeActivity;
import com.melvatia.activity.ReOrderActivity;
import com.melvatia.services.NLServiceClassNew97;
import com.melvatia.support.MyApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class HomeFragment extends Fragment implements View.OnClickListener {
    /**
     * Set only by newInstance, so it holds the instance most recently built that way and stays
     * null until newInstance runs.
     */
    public static HomeFragment fragment;
    private TextView tvMessage, tvGroup;
    private ImageView ivAddGroup, ivMenu, ivReOrder, iv_right_menu;
    /**
     * "1" means the message tab and "2" the group tab; the picker's Continue compares it with
     * equalsIgnoreCase("1"), so any value other than "1" counts as the group tab.
     */
    private String selectedTab = "1";
    /**
     * Holds the type chosen in the picker ("CALL", "MESSAGE", "ALL" or one of the three messenger
     * types) and is reset to "" each time setPopup runs; it stays null until setPopup has run
     * once.
     */
    private String addMessageType;
    private View rootView;
    /**
     * nothingSelected blocks Continue until an icon is tapped. isSelectAllTypeMsg remembers
     * whether the select-all row is checked so the next tap on that row can undo it.
     */
    private  boolean nothingSelected = true, isSelectAllTypeMsg=false;

    /**
     * Codes passed to showAlertDialog; its switch matches them by these names (values 101, 102 and
     * 103).
     */
    private final int FB = 101,SKYPE = 102, WHATSAPP = 103;

    public HomeFragment() {

    }

    /**
     * Builds a new instance and also stores it in the static field, which getInstance then
     * returns.
     */
    public static HomeFragment newInstance() {
        fragment = new HomeFragment();
        return fragment;
    }

    /**
     * Returns the stored instance when there is one; otherwise it returns a new instance without
     * storing it, so two calls made before newInstance give two different objects.
     */
    public static HomeFragment getInstance() {
        if (fragment == null)
            return new HomeFragment();
        else
            return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // init must run before setTvMessage because setTvMessage uses the tab views that init
        // looks up, so the message tab is always the one selected when the view is created.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        init();
        setTvMessage();
        return rootView;
    }

    /**
     * Scans every running service the ActivityManager reports and compares each class name with
     * the notification listener service class, returning true on the first match and false when
     * none matches.
     */
    private boolean isNLServiceRunning(){
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (NLServiceClassNew97.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void init() {
        // Logs the service state to standard output when the view is built; the result does not
        // affect anything else.
        System.out.println(":::::::: service running: "+isNLServiceRunning());
        tvMessage = (TextView) rootView.findViewById(R.id.tvMessage);
        tvGroup = (TextView) rootView.findViewById(R.id.tvGroup);
        ivAddGroup = (ImageView) rootView.findViewById(R.id.ivAddGroup);
        ivMenu = (ImageView) rootView.findViewById(R.id.ivMenu);
        ivReOrder = (ImageView) rootView.findViewById(R.id.ivReOrder);
        iv_right_menu = (ImageView) rootView.findViewById(R.id.iv_right_menu);


        // All six views share the one onClick below, which tells them apart by view id.
        ivMenu.setOnClickListener(this);
        ivAddGroup.setOnClickListener(this);
        ivReOrder.setOnClickListener(this);
        iv_right_menu.setOnClickListener(this);
        tvMessage.setOnClickListener(this);
        tvGroup.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivAddGroup:
                // On the message tab the add button opens the type picker. On the group tab it
                // goes straight to the group screen with the last picked type, which is null if
                // the picker has never been opened.
                if (MyApplication.getInstance().isMessageFrag()) {
                    setPopup();
                } else {
                    MyApplication.getInstance().setGroupType(addMessageType);
                    startActivity(new Intent(getActivity(), AddGroupContactActivity.class));
                }
                break;
            case R.id.ivMenu:

                ((HomeActivity) getActivity()).performNavMenuAction();

                break;
            case R.id.ivReOrder:

                startActivity(new Intent(getActivity(), ReOrderActivity.class));

                break;
            case R.id.iv_right_menu:

                showNotificationSettingsPopup();

                break;
            case R.id.tvMessage:
                // Sets the tab code before the view switch so that a later Continue in the picker
                // sends the user down the message path.
                selectedTab = "1";
                setTvMessage();
                break;
            case R.id.tvGroup:
                selectedTab = "2";
                setTvGroup();
                break;
        }
    }

    public void showNotificationSettingsPopup() {
        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(getActivity(), iv_right_menu);

        // Force the popup to show menu icons via the internal helper
        try {
            // PopupMenu has no public call to show icons, so this finds its private field named
            // mPopup, makes it accessible and calls setForceShowIcon(true) on the object it holds
            // through reflection.
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            // Any reflection failure is only printed, and the popup is still inflated and shown,
            // just without forced icons.
            e.printStackTrace();
        }

        //Inflating the Popup using xml file
        popup.getMenuInflater()
                .inflate(R.menu.notification_setting_menu, popup.getMenu());

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items are matched by their displayed title, not by id, so this check only works
                // while the menu item's title equals the notification_settings string.
                if(item.getTitle().equals(getString(R.string.notification_settings))){
                    if(!isNLServiceRunning()) {
                        // Opens the system notification-listener settings screen, and only when
                        // the listener service is not already running; when it is running the tap
                        // does nothing.
                        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        startActivity(intent);
                    }

                }
                // Returns true for every item, so each click counts as handled.
                return true;
            }
        });

        popup.show(); //showing popup menu
    }

    public void goToGroupContact(){
        MyApplication.getInstance().setGroupType(addMessageType);
        startActivity(new Intent(getActivity(), AddGroupContactActivity.class));
    }
    /**
     * Marks the message tab as selected and sets the application-wide message-frag flag to true,
     * then shows the message list unless a fragment tagged "MessageListFragment" is already
     * visible.
     */
    public void setTvMessage() {
        tvMessage.setBackgroundResource(R.drawable.blue_btn_bg);
        tvMessage.setTextColor(Color.parseColor("#FFFFFF"));
        tvGroup.setTextColor(Color.parseColor("#AFBEC3"));
        tvGroup.setBackgroundResource(R.drawable.white_btn_bg);
        MyApplication.getInstance().setMessageFrag(true);

        try {
            // When no fragment has that tag, findFragmentByTag returns null and calling isVisible
            // on it throws, so the catch block adds the list. This is how the first call after
            // onCreateView shows it.
            if (!getActivity().getSupportFragmentManager().findFragmentByTag("MessageListFragment").isVisible()) {
                messageListFragment();

            }
        } catch (Exception e) {
            e.printStackTrace();
            messageListFragment();
        }
    }

    /**
     * Mirror of setTvMessage for the group tab: it swaps the two tab styles, sets the message-frag
     * flag to false and falls back to adding the group list when the tagged lookup throws.
     */
    private void setTvGroup() {
        tvMessage.setBackgroundResource(R.drawable.white_btn_bg);
        tvMessage.setTextColor(Color.parseColor("#AFBEC3"));
        tvGroup.setTextColor(Color.parseColor("#FFFFFF"));
        tvGroup.setBackgroundResource(R.drawable.blue_btn_bg);
        MyApplication.getInstance().setMessageFrag(false);

        try {
            if (!getActivity().getSupportFragmentManager().findFragmentByTag("GroupListFragment").isVisible()) {
                groupListFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
            groupListFragment();


        }
    }

    public void setPopup() {
        // Type picker. The selection lives in addMessageType, nothingSelected and
        // isSelectAllTypeMsg, and Continue dispatches on it together with selectedTab.
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_DayNight_Dialog);
        // The title bar is removed before setContentView, so the dialog shows only the home_popup
        // layout.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.home_popup);
        // A transparent window background lets the layout's own background be the only one drawn.
        // The layout call below stretches the dialog to full width while its height follows the
        // content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        final Window window = dialog.getWindow();

        window.setWindowAnimations(R.style.DialogAnimation);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        final TextView tvContinue = (TextView) dialog.findViewById(R.id.tvContinue);
        final ImageView icCall = (ImageView) dialog.findViewById(R.id.icCall);
        final ImageView ivMessage = (ImageView) dialog.findViewById(R.id.ivMessage);
        final ImageView ivFacebook = (ImageView) dialog.findViewById(R.id.ivFacebook);
        final ImageView ivSkype = (ImageView) dialog.findViewById(R.id.ivSkype);
        final ImageView ivWhatsApp = (ImageView) dialog.findViewById(R.id.ivWhatsApp);
        RelativeLayout rl_select_all = (RelativeLayout) dialog.findViewById(R.id.rel_select_all);
        final ImageView iv_select_all = (ImageView) dialog.findViewById(R.id.iv_select_all);
        RelativeLayout rl_whatsapp = (RelativeLayout) dialog.findViewById(R.id.rl_whatsapp);

        // The three *_MESSAGE_CREATED flags are read once, when the dialog opens, so the Continue
        // handler works from those values even if the preferences change while the dialog is
        // showing.
        final SharedPreferences myPrefs = getActivity().getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);

        final boolean isFacebookMessageCreated = myPrefs.getBoolean("IS_FACEBOOK_MESSAGE_CREATED", false);
        final boolean isSkypeMessageCreated = myPrefs.getBoolean("IS_SKYPE_MESSAGE_CREATED", false);
        final boolean isWhatsAppMessageCreated = myPrefs.getBoolean("IS_WHATSAPP_MESSAGE_CREATED", false);

        // Clears the type on every opening. nothingSelected is not reset here, so it keeps
        // whatever value the last picker session left.
        addMessageType = "";

        boolean isSubscribed = myPrefs.getBoolean("IS_WHATSAPP_SUBSCRIBED", false);

        // The messenger row whose id is rl_whatsapp is shown only when the IS_WHATSAPP_SUBSCRIBED
        // preference is true, and it is removed from the layout otherwise.
        if(isSubscribed)
            rl_whatsapp.setVisibility(View.VISIBLE);

        else
            rl_whatsapp.setVisibility(View.GONE);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel highlights itself, clears the Continue highlight and closes the dialog
                // without touching addMessageType or nothingSelected.
                tvCancel.setBackgroundColor(Color.parseColor("#A0B3FF"));
                tvCancel.setTextColor(Color.parseColor("#FFFFFF"));

                tvContinue.setBackgroundColor(Color.parseColor("#FFFFFF"));
                tvContinue.setTextColor(Color.parseColor("#323232"));
                dialog.dismiss();

            }
        });
        tvContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvContinue.setBackgroundColor(Color.parseColor("#A0B3FF"));
                tvContinue.setTextColor(Color.parseColor("#FFFFFF"));

                tvCancel.setBackgroundColor(Color.parseColor("#FFFFFF"));
                tvCancel.setTextColor(Color.parseColor("#323232"));
                // Stops here with a toast while nothing is selected, and the dialog stays open.
                if(nothingSelected) {
                    Toast.makeText(getActivity(), getString(R.string.please_select_an_option), Toast.LENGTH_SHORT).show();
                    return;
                }

                // "ALL" comes only from the select-all row. On the message tab it opens the
                // add-message screen, or first asks for confirmation through
                // showFacebookAlertDialog when the IS_FACEBOOK_MESSAGE_CREATED flag is set; on the
                // group tab it opens the group screen.
                if (addMessageType.equals("ALL")){

                    if (selectedTab.equalsIgnoreCase("1")) {
                        if (isFacebookMessageCreated) {
                            showFacebookAlertDialog();
                        } else {
                            MyApplication.getInstance().setAddMessageType(addMessageType);
                            Intent intent = new Intent(getActivity(), AddMessageActivity.class);
                            startActivity(intent);
                        }

                    } else {
                        MyApplication.getInstance().setGroupType(addMessageType);
                        Intent intent = new Intent(getActivity(), AddGroupContactActivity.class);
                        startActivity(intent);

                    }
                }
                else {

                    // These if blocks are independent, but addMessageType holds one string, so at
                    // most one of them runs.
                    if (selectedTab.equalsIgnoreCase("1")) {

                    if (addMessageType.equals("SKYPE")) {
                        // Each messenger type follows the same three-way check: a toast if a
                        // message of that type already exists, the add-message screen if the app
                        // is installed, otherwise the install prompt from showAlertDialog with the
                        // package name and its code.
                        if (isSkypeMessageCreated) {
                            Toast.makeText(getActivity(), getString(R.string.cannot_add_multiple_skype), Toast.LENGTH_LONG).show();
                        } else {

                            if (isMessengerInstalled(getActivity(), "com.skype.raider")) {
                                MyApplication.getInstance().setAddMessageType(addMessageType);
                                Intent intent = new Intent(getActivity(), AddMessageActivity.class);
                                startActivity(intent);
                            } else {
                                showAlertDialog("com.skype.raider", SKYPE);

                            }
                        }

                    }
                    if (addMessageType.equals("FACEBOOK")) {
                        if (isFacebookMessageCreated) {
                            Toast.makeText(getActivity(), getString(R.string.cannot_add_multiple_fb), Toast.LENGTH_LONG).show();

                        } else {

                            if (isMessengerInstalled(getActivity(), "com.facebook.orca")) {
                                MyApplication.getInstance().setAddMessageType(addMessageType);
                                Intent intent = new Intent(getActivity(), AddMessageActivity.class);
                                startActivity(intent);
                            } else {
                                showAlertDialog("com.facebook.orca",FB);

                            }}
                    }
                    if (addMessageType.equals("WHATSAPP")) {
                        if (isWhatsAppMessageCreated) {
                            Toast.makeText(getActivity(), getString(R.string.cannot_add_multiple_whatsapp), Toast.LENGTH_LONG).show();
                        } else {
                            if (isMessengerInstalled(getActivity(), "com.whatsapp")) {
                                MyApplication.getInstance().setAddMessageType(addMessageType);
                                Intent intent = new Intent(getActivity(), AddMessageActivity.class);
                                startActivity(intent);
                            } else {
                                showAlertDialog("com.whatsapp",WHATSAPP);
                            }
                        }
                    }
                    // The MESSAGE and CALL types need no install check and no check for an
                    // existing message, so they always open the add-message screen.
                    if (addMessageType.equals("MESSAGE")) {
                        MyApplication.getInstance().setAddMessageType(addMessageType);
                        Intent intent = new Intent(getActivity(), AddMessageActivity.class);
                        startActivity(intent);
                    }
                    if (addMessageType.equals("CALL")) {
                        MyApplication.getInstance().setAddMessageType(addMessageType);
                        Intent intent = new Intent(getActivity(), AddMessageActivity.class);
                        startActivity(intent);
                    }

                } else {
                    // Off the message tab every type, including "ALL", goes to the group screen
                    // with the type stored as the group type.
                    MyApplication.getInstance().setGroupType(addMessageType);
                    Intent intent = new Intent(getActivity(), AddGroupContactActivity.class);
                    startActivity(intent);
                }
                }
                // Reached after every dispatch that passes the nothingSelected guard, even when
                // the branch only showed a toast, so the next opening of the picker starts with
                // nothing selected.
                dialog.dismiss();
                nothingSelected = true;

            }
        });

        icCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each icon handler repaints all six images so that only the tapped icon looks
                // selected and select-all looks unchecked. It then clears isSelectAllTypeMsg and
                // records its own type.
                icCall.setBackgroundResource(R.drawable.ic_call);
                ivMessage.setBackgroundResource(R.drawable.ic_message_pop);
                ivFacebook.setBackgroundResource(R.drawable.ic_facebook);
                ivSkype.setBackgroundResource(R.drawable.add_skype);
                ivWhatsApp.setBackgroundResource(R.drawable.add_whatsapp);
                iv_select_all.setBackgroundResource(R.drawable.ic_uncheck);
                nothingSelected = false;
                isSelectAllTypeMsg = false;
                addMessageType = "CALL";


            }
        });

        ivMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                icCall.setBackgroundResource(R.drawable.ic_call_unselected);
                ivMessage.setBackgroundResource(R.drawable.ic_message_popup);
                ivFacebook.setBackgroundResource(R.drawable.ic_facebook);
                ivSkype.setBackgroundResource(R.drawable.add_skype);
                ivWhatsApp.setBackgroundResource(R.drawable.add_whatsapp);
                iv_select_all.setBackgroundResource(R.drawable.ic_uncheck);
                nothingSelected = false;
                isSelectAllTypeMsg = false;
                addMessageType = "MESSAGE";


            }
        });

        ivFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                icCall.setBackgroundResource(R.drawable.ic_call_unselected);
                ivMessage.setBackgroundResource(R.drawable.ic_message_pop);
                ivFacebook.setBackgroundResource(R.drawable.ic_facebook_popup);
                ivSkype.setBackgroundResource(R.drawable.add_skype);
                ivWhatsApp.setBackgroundResource(R.drawable.add_whatsapp);
                iv_select_all.setBackgroundResource(R.drawable.ic_uncheck);
                nothingSelected = false;
                isSelectAllTypeMsg = false;
                addMessageType = "FACEBOOK";


            }
        });
        ivSkype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                icCall.setBackgroundResource(R.drawable.ic_call_unselected);
                ivMessage.setBackgroundResource(R.drawable.ic_message_pop);
                ivFacebook.setBackgroundResource(R.drawable.ic_facebook);
                ivSkype.setBackgroundResource(R.drawable.add_skype_selected);
                ivWhatsApp.setBackgroundResource(R.drawable.add_whatsapp);
                iv_select_all.setBackgroundResource(R.drawable.ic_uncheck);
                nothingSelected = false;
                isSelectAllTypeMsg = false;
                addMessageType = "SKYPE";


            }
        });
        ivWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                icCall.setBackgroundResource(R.drawable.ic_call_unselected);
                ivMessage.setBackgroundResource(R.drawable.ic_message_pop);
                ivFacebook.setBackgroundResource(R.drawable.ic_facebook);
                ivSkype.setBackgroundResource(R.drawable.add_skype);
                ivWhatsApp.setBackgroundResource(R.drawable.add_whatsapp_selected);
                iv_select_all.setBackgroundResource(R.drawable.ic_uncheck);
                nothingSelected = false;
                isSelectAllTypeMsg = false;
                addMessageType = "WHATSAPP";


            }
        });

        rl_select_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles select-all. For example, the first tap sets "ALL", checks the box and
                // highlights the call, message and two of the messenger icons. A second tap puts
                // every icon back to unselected and sets nothingSelected to true.
                if (!isSelectAllTypeMsg) {
                    icCall.setBackgroundResource(R.drawable.ic_call);
                    ivMessage.setBackgroundResource(R.drawable.ic_message_popup);
                    ivFacebook.setBackgroundResource(R.drawable.ic_facebook);
                    ivSkype.setBackgroundResource(R.drawable.add_skype_selected);
                    ivWhatsApp.setBackgroundResource(R.drawable.add_whatsapp_selected);
                    iv_select_all.setBackgroundResource(R.drawable.check_box);
                    isSelectAllTypeMsg = true;
                    nothingSelected = false;
                    addMessageType="ALL";

                } else {
                    icCall.setBackgroundResource(R.drawable.ic_call_unselected);
                    ivMessage.setBackgroundResource(R.drawable.ic_message_pop);
                    ivFacebook.setBackgroundResource(R.drawable.ic_facebook);
                    ivSkype.setBackgroundResource(R.drawable.add_skype);
                    ivWhatsApp.setBackgroundResource(R.drawable.add_whatsapp);
                    iv_select_all.setBackgroundResource(R.drawable.ic_uncheck);
                    isSelectAllTypeMsg = false;
                    // addMessageType keeps "ALL" after the untoggle, but nothingSelected is true,
                    // so Continue shows the toast until another icon is tapped.
                    nothingSelected = true;
                }
            }
        });

        dialog.show();


    }

    /**
     * Treats an app as installed when the PackageManager returns its ApplicationInfo, and as not
     * installed when the lookup throws NameNotFoundException.
     */
    public static boolean isMessengerInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    public void showAlertDialog( final  String packageName, int app) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // The code picks the install message. A code other than FB, SKYPE or WHATSAPP leaves the
        // dialog with no message but still shows its buttons.
        switch (app) {
            case FB:
                builder.setMessage(getString(R.string.install_fb_messenger));
                break;

            case SKYPE:
                builder.setMessage(getString(R.string.install_skype));
            break;

            case WHATSAPP:
                builder.setMessage(getString(R.string.install_whatsapp));
            break;

        }

        builder.setCancelable(true);

        builder.setPositiveButton(
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        try {
                            // First tries the market: URI for the package. If no activity can
                            // handle it, it falls back to the store's web page for the same
                            // package id, so a package name like com.example becomes
                            // details?id=com.example in either URI.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(
                getString(R.string.dismiss),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Asks for confirmation when an "ALL" message is being added while the
     * IS_FACEBOOK_MESSAGE_CREATED flag is set. Yes reads addMessageType at click time and opens
     * the add-message screen, and No only closes the dialog.
     */
    public void showFacebookAlertDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.create_auto_responses_same));
        builder.setCancelable(true);

        builder.setPositiveButton(
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        MyApplication.getInstance().setAddMessageType(addMessageType);
                        Intent intent = new Intent(getActivity(), AddMessageActivity.class);
                        startActivity(intent);
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Replaces whatever is in the activity's frameLayout with a new message list tagged
     * "MessageListFragment", which is the tag setTvMessage and callOnBackPress look up. The
     * transaction is added to the back stack, so each switch adds one entry.
     */
    public void messageListFragment() {

        getActivity().getSupportFragmentManager().findFragmentByTag("MessageListFragment");
        (getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, MessageListFragment.newInstance(), "MessageListFragment").addToBackStack(null).commit();

    }

    /**
     * Same as messageListFragment, but it puts a new group list under the tag "GroupListFragment",
     * which setTvGroup looks up.
     */
    public void groupListFragment() {

        getActivity().getSupportFragmentManager().findFragmentByTag("GroupListFragment");
        (getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, GroupListFragment.newInstance(), "GroupListFragment").addToBackStack(null).commit();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Shows the reorder button only when the application holds more than two user messages, for
     * example three gives VISIBLE while two gives GONE.
     */
    public void setReOrderIconVisibility() {
        if (MyApplication.getInstance().getUserMsgsList().size() > 2) {
            ivReOrder.setVisibility(View.VISIBLE);
        } else {
            ivReOrder.setVisibility(View.GONE);
        }
    }

    /**
     * Back handling: it selects the message tab and, when the message list is not the visible
     * child, switches back to it. When the message list is already visible it finishes the host
     * activity.
     */
    public  void callOnBackPress() {

        selectedTab = "1";
        tvMessage.setBackgroundResource(R.drawable.blue_btn_bg);
        tvMessage.setTextColor(Color.parseColor("#FFFFFF"));
        tvGroup.setTextColor(Color.parseColor("#AFBEC3"));
        tvGroup.setBackgroundResource(R.drawable.white_btn_bg);

        FragmentManager fm = getActivity().getSupportFragmentManager();

        // Unlike setTvMessage, this lookup has no try block, so it relies on a fragment tagged
        // "MessageListFragment" already being in the manager.
        if(!(fm.findFragmentByTag("MessageListFragment")).isVisible()) {
            // The message-frag flag is set to true only when the list is switched back, which
            // keeps the add button opening the picker.
            MyApplication.getInstance().setMessageFrag(true);
            messageListFragment();
        }
        else {
            getActivity().finish();

        }
    }
}
