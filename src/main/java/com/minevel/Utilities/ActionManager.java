/*
 * Turns action descriptions into reflective method calls on view objects. Dictionaries are parsed
 * into Action objects. The two- and three-argument performAction schedule them after their delay
 * and move them onto the UI thread. The one-argument performAction then applies its checks
 * (confirmation dialog, login, a required stored key, product use limits) before choosing a
 * receiver: the first object, in a fixed search order, with a public method named by the action
 * that takes one ArrayList, which receives the split params. Actions aimed at a view that cannot
 * take them yet are parked in GlobalSettings.queuedActions, and GlobalSettings also supplies the
 * views, activity and flags used throughout.
 */
package com.minevel.Utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.DebugClass;
import com.minevel.CoreServices.SecuredStorage;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.HudManager;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActionManager
{
    private static ActionManager instance = null;

    /**
     * Set just before each reflective call to the requesting view's avi, or null when the
     * requester is not a GenericViewController, so the invoked method can read who asked; it keeps
     * that value until the next invocation.
     */
    public static String lastActionRequester = null;

    /**
     * Lazily creates one shared instance on first call; the class holds only static state, so the
     * separate instance made for product auxiliary actions behaves the same.
     */
    public static ActionManager getInstance()
    {
        if (instance == null)
        {
            instance = new ActionManager();
        }

        return instance;
    }

    /**
     * Each action goes through the two-argument performAction with the same target, so each is
     * scheduled separately after its own delay rather than run inside this loop.
     */
    public void performActions(ArrayList<Action> actions, Object target)
    {
        for (int i = 0; i < actions.size(); i++)
        {
            performAction(actions.get(i), target);
        }
    }

    /**
     * Runs on the calling thread, which the scheduling overloads make the UI thread. Each checking
     * branch either ends this call (execute false) and hands control elsewhere, or falls through
     * to receiver lookup and invocation.
     */
    public void performAction(Action action)
    {
        DebugClass.Log("Request to perform action: " + action.action + " with parameters: " + action.params + " on targetAvi: " + action.targetAvi);

        boolean execute =  true;

        // Without a connection the action is dropped with no auxiliary action and no HUD change.
        if (action.executeOnlyWithInternetConnection && !UtilitiesClass.internetConnected())
        {
            return;
        }

        // Confirmation comes before every other check; those checks run on the repeat call made
        // after confirming, because confirm is cleared first, which also stops the repeat from
        // asking again.
        if (action.confirm != null)
        {
            if (GlobalSettings.currentView != null)
            {
                AlertDialog alertDialog = null;
                alertDialog = UtilitiesClass.generateAlertDialog(GlobalSettings.currentView.parentActivity);
                alertDialog.setMessage(GenericViewController.localizedString(action.confirm));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, GenericViewController.localizedString("Ok"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Clearing confirm before re-entry is what lets the repeated call pass
                        // this branch; Cancel only closes the dialog and the action is abandoned.
                        action.confirm = null;
                        performAction(action);
                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, GenericViewController.localizedString("Cancel"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
                alertDialog.show();

                // The message and button views exist only after show(), so fonts are applied
                // afterwards; button1 and button2 are the positive and negative buttons.
                TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                tv.setTypeface(ACoreServices.fontNamed("default"));
                tv = (TextView) alertDialog.findViewById(android.R.id.button1);
                tv.setTypeface(ACoreServices.fontNamed("default"));
                tv = (TextView) alertDialog.findViewById(android.R.id.button2);
                tv.setTypeface(ACoreServices.fontNamed("default"));
            }
            else
            {
                // With no current view to host a dialog, the action goes ahead as if confirmed.
                action.confirm = null;
                performAction(action);
            }
            // This call ends here either way; any execution happens in the repeated call.
            execute = false;
        }
        else
        {
            // Only the exact string "yes" requires login; the user manager is handed the action
            // and nothing runs in this call.
            if (action.login != null && action.login.equals("yes") && !GlobalSettings.userManager.isLogged())
            {
                DebugClass.Log("Attempting to log user in to continue action...");
                GlobalSettings.userManager.loginAndExecuteAction(action);
                execute = false;
            }
            else if (action.storeKey != null)
            {
                // Stored-key check: the action runs only if the secured "datastore" bundle has
                // storeKey and, when storeValue is set, the stored value's string form equals it.
                // E.g. storeKey "vip" with storeValue "1" is blocked by a stored 0 and passes with
                // a stored 1; with storeValue null any stored value passes. A missing bundle or
                // key blocks.
                HashMap<String, Object> dataStore = SecuredStorage.getSecuredBundle("datastore");
                if (dataStore != null)
                {
                    if (dataStore.get(action.storeKey) != null)
                    {
                        if (action.storeValue != null)
                        {
                            if (!dataStore.get(action.storeKey).toString().equals(action.storeValue))
                            {
                                execute = false;
                            }
                        }
                    }
                    else
                    {
                        execute = false;
                    }
                }
                else
                {
                    execute = false;
                }

                // A blocked action is replaced by the auxiliary action, defaulting to alert_ with
                // a fixed message, on the same target; it enters the one-argument method directly,
                // so it runs at once with no delay.
                if (!execute)
                {
                    DebugClass.Log("Key " + action.storeKey + " is required, performing auxiliary action");
                    Action auxAction = new Action();
                    auxAction.action = (action.auxAction != null? action.auxAction : "alert_");
                    auxAction.params = (action.auxParams != null? action.auxParams : "You can not perform this action now!");
                    auxAction.target = action.target;
                    performAction(auxAction);
                }
            }
            else if (action.product != null && action.product.length() > 0)
            {
                // Product check, reached only when no storeKey is set: the secured bundle named by
                // the product holds a "uses" count and an "until" date in yyyy-MM-dd form.
                HashMap<String,Object> productsDict = SecuredStorage.getSecuredBundle(action.product);
                if (productsDict != null)
                {
                    int uses = GenericViewController.getInteger(productsDict, "uses");

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    Date today;

                    Long todayLong, untilLong;
                    try
                    {
                        // Formatting then re-parsing today drops the time of day, so the
                        // comparison with until is by whole days.
                        today = formatter.parse(formatter.format(new Date()));
                        Date until = formatter.parse(GenericViewController.getString(productsDict, "until"));
                        todayLong = today.getTime();
                        untilLong = until.getTime();

                        // Blocked when uses is zero or below (other than -1), or when today is on
                        // or after until; -1 means unlimited and is never decremented. E.g. uses 3
                        // with until in the future runs and stores "2"; uses 1 runs and stores
                        // "0", so the next attempt is blocked.
                        if ((uses <= 0 && uses != -1) || todayLong >= untilLong)
                        {
                            execute = false;
                        }
                        else if (uses > 0)
                        {
                            uses--;
                            // The reduced count is written back before the method is invoked, so
                            // the use is counted even if the invocation later fails.
                            SecuredStorage.putSecuredBundle(action.product, "uses", String.valueOf(uses));
                        }
                    }
                    catch (ParseException e)
                    {
                        // If either date fails to parse, execute keeps its value, so the action
                        // goes ahead and no use is counted.
                        e.printStackTrace();
                    }
                }
                else
                {
                    // No bundle for the product blocks the action.
                    execute = false;
                }

                if (!execute)
                {
                    // An optional product auxiliary action runs first, synchronously and without
                    // delay, aimed at auxProdTavi.
                    if (action.auxProdAction != null && action.auxProdAction.length() > 0)
                    {
                        Action auxAction = new Action();
                        auxAction.action = action.auxProdAction;
                        auxAction.params = action.auxProdParams;
                        auxAction.targetAvi = action.auxProdTavi;
                        auxAction.target = action.target;

                        ActionManager am = new ActionManager();
                        am.performAction(auxAction);
                    }

                    if (action.directBuy)
                    {
                        GlobalSettings.directBuy = true;
                    }
                    else
                    {
                        GlobalSettings.directBuy = false;
                    }
                    // The blocked action and its directBuy flag overwrite whatever GlobalSettings
                    // held before; a getproduct request for this product is then posted with the
                    // regular HUD.
                    GlobalSettings.storeAction = action;
                    HashMap<String,Object> data = new HashMap<String, Object>();
                    data.put("act", "getproduct");
                    data.put("product", action.product);

                    xActionManager.getInstance().postXActionWithData(data, GlobalSettings.currentView, DataRequest.APSHudType.kAPSHudTypeRegular);
                }
            }
        }

        // Receiver search order: the view named by targetAvi (queued if none fits), then
        // action.target, its grabParent, the first active view or its widgetParent, and finally
        // mainStart. A candidate qualifies only if it has a public method with the action's name
        // that takes one ArrayList.
        if (execute)
        {
            Object targetView = null;
            Object currentParentView = null;

            // The parent is captured here so it can be tried after the target itself.
            if (action.target instanceof GenericViewController && ((GenericViewController)action.target).grabParent() != null)
            {
                currentParentView = ((GenericViewController)action.target).grabParent();
            }

            if (action.targetAvi != null)
            {
                DebugClass.Log("Target view requested: " + action.targetAvi);
                // targetAvi is first a key into activeViews; failing that, it is compared with
                // each active view's navz.
                targetView = GlobalSettings.activeViews.get(action.targetAvi);
                if (targetView == null)
                {
                    targetView = null;
                    Collection<GenericViewController> vcs = GlobalSettings.activeViews.values();
                    for (GenericViewController viewWithNavz : vcs)
                    {
                        if (viewWithNavz.navz.equals(action.targetAvi) && viewWithNavz.activeView)
                        {
                            try
                            {
                                // getMethod throws when no such public method exists, so reaching
                                // the break means this view can run the action; views without it
                                // fall into the empty catch and are skipped.
                                Method actionMethod = viewWithNavz.getClass().getMethod(action.action, ArrayList.class);

                                if (actionMethod != null)
                                {
                                    targetView = viewWithNavz;
                                    DebugClass.Log("Found requested target view, executing (navz): " + action.action);
                                    break;
                                }
                            }
                            catch (Exception e)
                            {}
                        }
                    }
                }
                else
                {
                    try
                    {
                        // A view found by key must still implement the action; otherwise it is
                        // discarded and the action is queued.
                        Method actionMethod = targetView.getClass().getMethod(action.action, ArrayList.class);

                        if (actionMethod != null)
                        {
                            DebugClass.Log("Found requested target view, executing");
                        }
                    }
                    catch (Exception e)
                    {
                        targetView = null;
                    }
                }
                if (targetView == null)
                {
                    DebugClass.Log("No target view found or target view does not implement action: " + action.action);
                    // Actions for a view that is absent or lacks the method are appended, in
                    // arrival order, to the list in queuedActions under targetAvi, and this call
                    // returns without invoking anything or hiding the HUD.
                    if (GlobalSettings.queuedActions.get(action.targetAvi) == null)
                    {
                        GlobalSettings.queuedActions.put(action.targetAvi, new ArrayList<Action>(Arrays.asList(action)));
                    }
                    else
                    {
                        ArrayList<Action> currentQueue = GlobalSettings.queuedActions.remove(action.targetAvi);
                        currentQueue.add(action);
                        GlobalSettings.queuedActions.put(action.targetAvi, currentQueue);
                    }
                    return;
                }
            }


            //Try to execute on current view
            try
            {
                // action.target becomes the receiver only if the targetAvi lookup has not already
                // chosen one; a null target throws here and the empty catch moves on to the next
                // candidate.
                Method actionMethod = action.target.getClass().getMethod(action.action, ArrayList.class);

                if (actionMethod != null && targetView == null)
                {
                    targetView = action.target;
                    DebugClass.Log("Executing on current view action: " + action.action);
                }
            }
            catch (Exception e)
            {
            }


            //Try to execute on current view's parent
            if (targetView == null && currentParentView != null)
            {
                try
                {
                    Method actionMethod = currentParentView.getClass().getMethod(action.action, ArrayList.class);

                    if (actionMethod != null)
                    {
                        targetView = currentParentView;
                        DebugClass.Log("Executing on current view's parent action: " + action.action);
                    }
                }
                catch (Exception e)
                {
                }
            }

            //Try to execute on firstVisibleView
            if (targetView == null)
            {
                try
                {
                    // Active views are tried in the map's iteration order; a view's widgetParent
                    // is tried only when the view itself lacks the method.
                    Collection<GenericViewController> vcs = GlobalSettings.activeViews.values();
                    for (GenericViewController viewWithNavz : vcs)
                    {
                        if (viewWithNavz.activeView)
                        {
                            try
                            {
                                Method actionMethod = viewWithNavz.getClass().getMethod(action.action, ArrayList.class);
                                if (actionMethod != null)
                                {
                                    targetView = viewWithNavz;
                                    DebugClass.Log("Found requested target view, executing (firstVisibleView) action: " + action.action);
                                    break;
                                }
                            }
                            catch (Exception e)
                            {
                                try
                                {
                                    if (viewWithNavz.widgetParent != null)
                                    {
                                        Method actionMethod = viewWithNavz.widgetParent.getClass().getMethod(action.action, ArrayList.class);
                                        if (actionMethod != null)
                                        {
                                            targetView = viewWithNavz.widgetParent;
                                            DebugClass.Log("Found requested target view, executing (firstVisibleView widgetParent) action: " + action.action);
                                            break;
                                        }
                                    }
                                }
                                catch (Exception ee)
                                {

                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                }
            }

            //Try to execute on main view
            try
            {
                // mainStart is the last candidate.
                if (targetView == null && GlobalSettings.mainStart != null)
                {
                    Method actionMethod = GlobalSettings.mainStart.getClass().getMethod(action.action, ArrayList.class);

                    if (actionMethod != null)
                    {
                        targetView = GlobalSettings.mainStart;
                        DebugClass.Log("Executing on main view");
                    }
                }
            }
            catch (Exception e)
            {

            }

            try
            {
                if (targetView != null)
                {
                    // Params are split on "::" with limit -1 so trailing empty fields survive, and
                    // each empty field becomes a null entry. E.g. "a::::b::" gives [a, null, b,
                    // null]; the dictionary default "" gives a one-element list holding null; null
                    // params give an empty list.
                    ArrayList<String> sparams = new ArrayList<String>();
                    if (action.params != null)
                    {
                        String[] temp = action.params.split("::", -1);
                        for (int i = 0; i < temp.length; i++)
                        {
                            if (temp[i].length() > 0)
                            {
                                sparams.add(temp[i]);
                            }
                            else
                            {
                                sparams.add(null);
                            }
                        }
                    }

                    if (action.target instanceof GenericViewController)
                    {
                        lastActionRequester = ((GenericViewController)action.target).avi;
                    }
                    else
                    {
                        lastActionRequester = null;
                    }

                    // invoke wraps anything the called method throws, so those failures also reach
                    // the catch below, which prints them and hides the HUD just as when no
                    // receiver is found.
                    Method actionMethod = targetView.getClass().getMethod(action.action, ArrayList.class);
                    actionMethod.invoke(targetView, sparams);
                }
                else
                {
                    // No receiver could take the action, so the HUD is hidden and nothing runs.
                    DebugClass.Log("Unimplemented action or no view to execute on, quitting 1");

                    HudManager.getInstance().hideHud();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                DebugClass.Log("Unimplemented action or no view to execute on, quitting 2");

                HudManager.getInstance().hideHud();
            }
        }
    }

    /**
     * Reads the action stored under unprefixed keys.
     */
    public static Action actionFromDictionary(HashMap<String,Object> actionDictionary)
    {
        return alternativeActionFromDictionaryWithPrefix(actionDictionary, "");
    }

    /**
     * Builds an Action from short keys, each preceded by prefix so one dictionary can carry more
     * than one action. Returns null for a null dictionary or when the "a" key with this prefix is
     * absent.
     */
    public static Action alternativeActionFromDictionaryWithPrefix(HashMap<String,Object> actionDictionary, String prefix)
    {
        Action retAction = null;

        if (actionDictionary == null)
        {
            return retAction;
        }


        if (actionDictionary.get(prefix + "a") != null)
        {
            retAction = new Action();
            // Colons in action names become underscores to form a Java method name, e.g. "alert:"
            // becomes "alert_"; the two auxiliary action names below are converted the same way,
            // their params are not.
            retAction.action = actionDictionary.get(prefix + "a").toString().replace(":","_");
            retAction.params = GenericViewController.getVarValueString(actionDictionary, actionDictionary, prefix + "pr", "");

            retAction.login = GenericViewController.getVarValueString(actionDictionary, actionDictionary, prefix + "l", null);
            retAction.loginProvider = GenericViewController.getVarValueString(actionDictionary, actionDictionary, prefix + "lp", null);

            retAction.product = GenericViewController.getVarValueString(actionDictionary, actionDictionary, prefix + "aprod", null);

            retAction.auxProdAction = GenericViewController.getVarValueString(actionDictionary, actionDictionary, prefix + "proda", null);
            if (retAction.auxProdAction != null)
            {
                retAction.auxProdAction = retAction.auxProdAction.replace(":","_");
            }
            retAction.auxProdParams = GenericViewController.getVarValueString(actionDictionary, actionDictionary, prefix + "prodpr", null);
            retAction.auxProdTavi = GenericViewController.getVarValueString(actionDictionary, actionDictionary, prefix + "prodtavi", null);

            retAction.storeKey = GenericViewController.getVarValueString(actionDictionary, actionDictionary, prefix + "rsk", null);
            retAction.storeValue = GenericViewController.getVarValueString(actionDictionary, actionDictionary, prefix + "rsv", null);
            retAction.auxAction = GenericViewController.getVarValueString(actionDictionary, actionDictionary, prefix + "rsa", null);
            if (retAction.auxAction != null)
            {
                retAction.auxAction = retAction.auxAction.replace(":","_");
            }
            retAction.auxParams = GenericViewController.getVarValueString(actionDictionary, actionDictionary, prefix + "rspr", null);

            retAction.targetAvi = GenericViewController.getVarValueString(actionDictionary, actionDictionary, prefix + "tavi", null);

            retAction.delay = GenericViewController.getVarValueString(actionDictionary, actionDictionary, prefix + "del", "0");

            retAction.confirm = GenericViewController.getVarValueString(actionDictionary, actionDictionary, prefix + "conf", null);

            // These flags are true only for the exact value "yes"; anything else, including a
            // missing key, gives false.
            retAction.directBuy = GenericViewController.getVarValueString(actionDictionary, actionDictionary, prefix + "dprod", "no").equals("yes")? true : false;

            retAction.executeOnlyWithInternetConnection = GenericViewController.getVarValueString(actionDictionary, actionDictionary, prefix + "ic", "no").equals("yes")? true : false;
        }

        return retAction;
    }

    /**
     * Does nothing for a null action or target. The target is stored on the caller's Action
     * object, and execution always waits on a Timer thread, even with no delay, before moving to
     * the UI thread.
     */
    public void performAction(final Action action, final Object target)
    {
        if (action == null || target == null)
        {
            return;
        }

        action.target = target;

        //Route action through main thread
        Timer timer = new Timer();
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                // mainStart's activity is preferred for the UI thread; otherwise the target's
                // parentActivity is used, and if neither exists the action is dropped.
                if (GlobalSettings.mainStart != null)
                {
                    ((Activity)GlobalSettings.mainStart).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            performAction(action);
                        }
                    });
                }
                else
                {
                    if (target != null && target instanceof GenericViewController && ((GenericViewController)target).parentActivity != null)
                    {
                        ((GenericViewController)target).parentActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                performAction(action);
                            }
                        });
                    }
                }
            }
        };
        // delay is seconds as text converted to milliseconds: "1.5" gives 1500, while "0" or blank
        // gives 0. A value Float.parseFloat cannot read throws NumberFormatException to the caller
        // and nothing is scheduled.
        timer.schedule(task, (action.delay.trim().length() > 0 && !action.delay.equals("0"))? (long) (Float.parseFloat(action.delay) * 1000.0f) : 0);
        timer.purge();

    }

    /**
     * The fallback is used only when action is null, not when the action is blocked or fails.
     */
    public void performAction(Action action, Object target, Action fallbackAction)
    {
        if (action != null)
        {
            performAction(action, target);
        }
        else
        {
            if (fallbackAction != null)
            {
                performAction(fallbackAction, target);
            }
        }
    }
}
