/*
 * Shows one modal message box at a time, built from R.layout.message_box, with an optional title,
 * a message and up to three footer buttons. Callers set options for the next box through the
 * static setters: button labels, cancelability, a timed auto-close and a shared cancel listener.
 * Each Show overload inflates the layout and calls ResetFooter to label the buttons. It then
 * closes any box still held, builds and shows a new Dialog, sets its width to 80% of the screen,
 * and wires the click, cancel and timer handlers. A button click, a cancel or the timer restores
 * the labels, cancelability and auto-close flag to their defaults, so a setter normally affects
 * only the box shown next. The auto-close timer uses a Handler bound to the calling thread's
 * Looper, so Show has to run on a thread that has one.
 */
package com.sellero.teendopanch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * All state is static, so the class tracks at most one box in dialog and one set of pending
 * options, shared by every caller.
 */
public class MessageBox {
    /**
     * Button-layout codes passed as buttonType and switched on in ResetFooter; a value outside 0
     * to 4 matches no case and leaves the buttons labelled and shown as the layout inflates them.
     */
    public static final int MESSAGE_BOX_BUTTON_OK = 0;
    public static final int MESSAGE_BOX_BUTTON_OK_CANCEL = 1;
    public static final int MESSAGE_BOX_BUTTON_YES_NO = 2;
    public static final int MESSAGE_BOX_BUTTON_RETRY_CANCEL = 3;
    /**
     * With CUSTOM, the labels come from positiveText, negativeText and extraText, and a label that
     * is null or blank hides its button.
     */
    public static final int MESSAGE_BOX_BUTTON_CUSTOM = 4;

    /**
     * The box most recently built. Each Show dismisses it before replacing it, and the button
     * handlers read this field when they run rather than capturing the box they were created with.
     */
    private static Dialog dialog = null;
    /**
     * Only the CUSTOM layout and the single-button overloads read these labels. Each button click,
     * cancel and auto-close sets them back to these same values.
     */
    private static String positiveText = "OK";
    private static String negativeText = "Cancel";
    private static String extraText = "Abort";
    /**
     * Passed to Dialog.setCancelable when a box is built; while false, the back key and a touch
     * outside do not cancel the box.
     */
    private static boolean is_cancelable = false;
    /**
     * When set, the next box hides all its buttons, closes itself after the delay and then runs
     * its positive callback.
     */
    private static boolean auto_cancel = false;
    /**
     * Milliseconds. Show raises any value below 1000 to 1000, so one second is the shortest
     * auto-close.
     */
    private static int auto_cancel_delay = 1000;
    /**
     * Unlike the other options, this is not reset when a box closes, so one listener stays in
     * force for every later box until SetOnCancelListener replaces it.
     */
    private static DialogInterface.OnCancelListener onCancelListener = null;

    private static String keySeries = "";
    private static long lastKeyRecordedAt = 0;
    private static final int SCAN_DELAY_THRESHOLD_MS = 100;

    /**
     * Closes the held box only if it is showing and still has a window, and swallows any error
     * from doing so. Dialog.dismiss does not fire the cancel listener, so the pending options are
     * not reset here.
     */
    public static void dismiss() {
        try {
            if (dialog != null && dialog.isShowing()) {
                if (dialog.getWindow() != null) {
                    dialog.dismiss();
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Shows a box with the chosen button layout and the positive and negative handlers; the extra
     * button is always hidden here, even for CUSTOM. It does nothing when the activity is null,
     * finishing, or (from API 17) destroyed.
     */
    final public static void Show(Activity activity, String message, String title, final int buttonType, final Runnable positiveCallback, final Runnable negativeCallback) {
        // Activity.isDestroyed exists only from API 17, so the version test comes first and &&
        // skips the call on older devices.
        if (activity == null || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) || activity.isFinishing())
            return;
        // Inflated with no parent; it becomes the dialog's content below.
        View view = View.inflate(activity, R.layout.message_box, null);
        ResetFooter(activity, view, buttonType);
        // Closing the previous box before dialog is reassigned keeps only one box on screen;
        // otherwise the old one would stay visible with nothing referring to it.
        dismiss();
        dialog = new Dialog(activity);
        // A window feature has to be requested before setContentView, so this comes right after
        // construction. The layout supplies its own title row instead of the window's.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A null or empty title hides the whole title row, but a title made only of spaces is
        // still shown.
        if (title == null || title.equals(""))
            view.findViewById(R.id.titleRL).setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.title)).setText(title);
        // Title and message share one size, 80% of DynamicUIHandler's default. For example, a
        // default of 20 gives 16, which setTextSize reads as scaled pixels.
        float default_text_size = DynamicUIHandler.GetDefaultTextSize(activity) * 0.8f;
        ((TextView) view.findViewById(R.id.message)).setText(Html.fromHtml(message));
        ((TextView) view.findViewById(R.id.title)).setTextSize(default_text_size);
        ((TextView) view.findViewById(R.id.message)).setTextSize(default_text_size);
        dialog.setContentView(view);
        // Reads the pending flag now; later changes do not affect a box that has already been
        // built.
        dialog.setCancelable(is_cancelable);

        // If show() throws, the method returns before sizing the box or attaching any handler, so
        // none of the callbacks can ever run for this box.
        try {
            // Same API 17 guard as the entry check. If the activity is destroyed, show is skipped,
            // but the method goes on to size the view and attach handlers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!activity.isDestroyed())
                    dialog.show();
            } else
                dialog.show();
        } catch (Throwable th) {
            return;
        }
        // Raw width of the activity's display in pixels, so in landscape it is the longer side.
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        ViewGroup.LayoutParams params = view.findViewById(R.id.message_box_holder).getLayoutParams();
        // The holder gets 80% of the screen width, truncated to an int; a 1080-pixel display gives
        // 864. The existing params object is changed in place.
        params.width = (int) (80 / 100.0 * screenWidth);
        // Positive handler: closes the box, restores the option defaults, then runs the caller's
        // callback.
        view.findViewById(R.id.btnPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // cancel(), unlike dismiss(), also fires the OnCancelListener set below.
                    // Because that event is posted rather than run inline, onCancelListener is
                    // also called for a button click, after this handler finishes.
                    if (dialog.isShowing())
                        dialog.cancel();
                } catch (Throwable th) {
                }
                // Restoring the defaults here means labels, cancelability and auto-close set for
                // this box do not carry over to the next Show.
                positiveText = "OK";
                negativeText = "Cancel";
                extraText = "Abort";
                is_cancelable = false;
                auto_cancel = false;
                // The callback is optional; with null, the click only closes the box.
                if (positiveCallback != null)
                    positiveCallback.run();
            }
        });
        // Mirrors the positive handler but ends with negativeCallback.
        view.findViewById(R.id.btnNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (dialog.isShowing())
                        dialog.cancel();
                } catch (Throwable th) {
                }
                positiveText = "OK";
                negativeText = "Cancel";
                extraText = "Abort";
                is_cancelable = false;
                auto_cancel = false;
                if (negativeCallback != null)
                    negativeCallback.run();
            }
        });
        // Runs for a back press or outside touch when the box is cancelable, and for every
        // cancel() made by the handlers and the timer. It repeats the reset and forwards to the
        // shared listener if one is set.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                positiveText = "OK";
                negativeText = "Cancel";
                extraText = "Abort";
                is_cancelable = false;
                auto_cancel = false;
                if (onCancelListener != null)
                    onCancelListener.onCancel(dialog);
            }
        });
        // This overload takes no extra callback, so the extra button is hidden even when
        // ResetFooter showed it for CUSTOM.
        view.findViewById(R.id.btnExtra).setVisibility(View.GONE);
        // Read after show. An auto-closing box has no buttons, so it closes only through its
        // timer, or through back press and outside touch when it is cancelable.
        if (auto_cancel) {
            view.findViewById(R.id.btnPositive).setVisibility(View.GONE);
            view.findViewById(R.id.btnNegative).setVisibility(View.GONE);
            view.findViewById(R.id.btnExtra).setVisibility(View.GONE);
            // Captures this exact box, so the timer still refers to it after a later Show has
            // reassigned dialog.
            final Dialog box = dialog;
            // The Handler posts to the calling thread's Looper. The delay is the larger of
            // auto_cancel_delay and 1000: a setting of 400 waits 1000 ms, and 2500 waits 2500 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Acts only on the box it was set for: a box closed or replaced before the
                    // delay ends is left alone and its callback does not run.
                    if (!box.isShowing())
                        return;
                    try {
                        // cancel() also fires the cancel listener set above, which resets the
                        // options and calls onCancelListener.
                        box.cancel();
                    } catch (Throwable th) {
                    }
                    positiveText = "OK";
                    negativeText = "Cancel";
                    extraText = "Abort";
                    is_cancelable = false;
                    auto_cancel = false;
                    // An auto-closed box counts as accepted: the positive callback runs, never the
                    // negative one.
                    if (positiveCallback != null)
                        positiveCallback.run();
                }
            }, auto_cancel_delay > 1000 ? auto_cancel_delay : 1000);
        }
    }

    /**
     * Adds an extra button whose click runs extraCallback; with CUSTOM it is visible whenever
     * extraText is non-blank. Apart from that handler, the steps and their order match the
     * six-argument overload.
     */
    final public static void Show(Activity activity, String message, String title, final int buttonType, final Runnable positiveCallback, final Runnable negativeCallback, final Runnable extraCallback) {
        if (activity == null || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) || activity.isFinishing())
            return;
        View view = View.inflate(activity, R.layout.message_box, null);
        // Labels the footer before the dialog exists; for CUSTOM this is where the three static
        // labels are read.
        ResetFooter(activity, view, buttonType);
        dismiss();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (title == null || title.equals(""))
            view.findViewById(R.id.titleRL).setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.title)).setText(title);
        float default_text_size = DynamicUIHandler.GetDefaultTextSize(activity) * 0.8f;
        ((TextView) view.findViewById(R.id.message)).setText(Html.fromHtml(message));
        ((TextView) view.findViewById(R.id.title)).setTextSize(default_text_size);
        ((TextView) view.findViewById(R.id.message)).setTextSize(default_text_size);
        dialog.setContentView(view);
        dialog.setCancelable(is_cancelable);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!activity.isDestroyed())
                    dialog.show();
            } else
                dialog.show();
        } catch (Throwable th) {
            // As in the other Activity overloads, a failed show leaves the box with no handlers at
            // all.
            return;
        }
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        ViewGroup.LayoutParams params = view.findViewById(R.id.message_box_holder).getLayoutParams();
        // Same 80% sizing, so a 720-pixel display gives a 576-pixel holder.
        params.width = (int) (80 / 100.0 * screenWidth);
        view.findViewById(R.id.btnPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (dialog.isShowing())
                        dialog.cancel();
                } catch (Throwable th) {
                }
                positiveText = "OK";
                negativeText = "Cancel";
                extraText = "Abort";
                is_cancelable = false;
                auto_cancel = false;
                if (positiveCallback != null)
                    positiveCallback.run();
            }
        });
        view.findViewById(R.id.btnNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (dialog.isShowing())
                        dialog.cancel();
                } catch (Throwable th) {
                }
                positiveText = "OK";
                negativeText = "Cancel";
                extraText = "Abort";
                is_cancelable = false;
                auto_cancel = false;
                if (negativeCallback != null)
                    negativeCallback.run();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                positiveText = "OK";
                negativeText = "Cancel";
                extraText = "Abort";
                is_cancelable = false;
                auto_cancel = false;
                if (onCancelListener != null)
                    onCancelListener.onCancel(dialog);
            }
        });
        // Extra handler: the same close-and-reset steps, then extraCallback. No hide call follows,
        // so the button's visibility is whatever ResetFooter chose for buttonType.
        view.findViewById(R.id.btnExtra).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (dialog.isShowing())
                        dialog.cancel();
                } catch (Throwable th) {
                }
                positiveText = "OK";
                negativeText = "Cancel";
                extraText = "Abort";
                is_cancelable = false;
                auto_cancel = false;
                if (extraCallback != null)
                    extraCallback.run();
            }
        });

        // Auto-close hides all three buttons, including the extra one this overload would
        // otherwise show.
        if (auto_cancel) {
            view.findViewById(R.id.btnPositive).setVisibility(View.GONE);
            view.findViewById(R.id.btnNegative).setVisibility(View.GONE);
            view.findViewById(R.id.btnExtra).setVisibility(View.GONE);
            final Dialog box = dialog;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Acts only on the box it was set for: a box closed or replaced before the
                    // delay ends is left alone and its callback does not run.
                    if (!box.isShowing())
                        return;
                    try {
                        box.cancel();
                    } catch (Throwable th) {
                    }
                    positiveText = "OK";
                    negativeText = "Cancel";
                    extraText = "Abort";
                    is_cancelable = false;
                    auto_cancel = false;
                    // The extra callback is never run by the timer, only by a click on the extra
                    // button.
                    if (positiveCallback != null)
                        positiveCallback.run();
                }
            }, auto_cancel_delay > 1000 ? auto_cancel_delay : 1000);
        }
    }

    /**
     * Accepts any Context, and applies the destroyed and finishing checks only when it is an
     * Activity. Unlike the Activity overloads, an exception from show() is ignored and the
     * handlers are still attached. The width comes from DynamicUIHandler rather than from the
     * display.
     */
    final public static void Show(Context context, String message, String title, final int buttonType, final Runnable positiveCallback, final Runnable negativeCallback, final Runnable extraCallback) {
        // Each Activity test is guarded by instanceof, so a non-Activity context passes straight
        // through to building the box.
        if (context == null || ((context instanceof Activity) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ((Activity) context).isDestroyed())) || ((context instanceof Activity) && (((Activity) context).isFinishing())))
            return;
        View view = View.inflate(context, R.layout.message_box, null);
        ResetFooter(context, view, buttonType);
        dismiss();
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (title == null || title.equals(""))
            view.findViewById(R.id.titleRL).setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.title)).setText(title);
        float default_text_size = DynamicUIHandler.GetDefaultTextSize(context) * 0.8f;
        ((TextView) view.findViewById(R.id.message)).setText(Html.fromHtml(message));
        ((TextView) view.findViewById(R.id.title)).setTextSize(default_text_size);
        ((TextView) view.findViewById(R.id.message)).setTextSize(default_text_size);
        dialog.setContentView(view);
        dialog.setCancelable(is_cancelable);

        // Any exception is swallowed and setup continues with sizing and handlers.
        try {
            dialog.show();
        } catch (Throwable th) {
        }

        // The basis for the width is picked from the current orientation, using DynamicUIHandler's
        // stored sizes rather than querying a display through the context.
        int screenWidth = DynamicUIHandler.screenWidth;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            screenWidth = DynamicUIHandler.screenHeight;

        ViewGroup.LayoutParams params = view.findViewById(R.id.message_box_holder).getLayoutParams();
        // 80% of the chosen basis, truncated; a basis of 1920 gives 1536.
        params.width = (int) (80 / 100.0 * screenWidth);
        view.findViewById(R.id.btnPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (dialog.isShowing())
                        dialog.cancel();
                } catch (Throwable th) {
                }
                positiveText = "OK";
                negativeText = "Cancel";
                extraText = "Abort";
                is_cancelable = false;
                auto_cancel = false;
                if (positiveCallback != null)
                    positiveCallback.run();
            }
        });
        view.findViewById(R.id.btnNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (dialog.isShowing())
                        dialog.cancel();
                } catch (Throwable th) {
                }
                positiveText = "OK";
                negativeText = "Cancel";
                extraText = "Abort";
                is_cancelable = false;
                auto_cancel = false;
                if (negativeCallback != null)
                    negativeCallback.run();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                positiveText = "OK";
                negativeText = "Cancel";
                extraText = "Abort";
                is_cancelable = false;
                auto_cancel = false;
                if (onCancelListener != null)
                    onCancelListener.onCancel(dialog);
            }
        });
        // Extra handler as in the Activity seven-argument overload; its callback may be null.
        view.findViewById(R.id.btnExtra).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (dialog.isShowing())
                        dialog.cancel();
                } catch (Throwable th) {
                }
                positiveText = "OK";
                negativeText = "Cancel";
                extraText = "Abort";
                is_cancelable = false;
                auto_cancel = false;
                if (extraCallback != null)
                    extraCallback.run();
            }
        });
        // The timer reads positiveCallback through the closure, so it runs the callback passed to
        // this call.
        if (auto_cancel) {
            view.findViewById(R.id.btnPositive).setVisibility(View.GONE);
            view.findViewById(R.id.btnNegative).setVisibility(View.GONE);
            view.findViewById(R.id.btnExtra).setVisibility(View.GONE);
            final Dialog box = dialog;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Acts only on the box it was set for: a box closed or replaced before the
                    // delay ends is left alone and its callback does not run.
                    if (!box.isShowing())
                        return;
                    try {
                        box.cancel();
                    } catch (Throwable th) {
                    }
                    positiveText = "OK";
                    negativeText = "Cancel";
                    extraText = "Abort";
                    is_cancelable = false;
                    auto_cancel = false;
                    if (positiveCallback != null)
                        positiveCallback.run();
                }
            }, auto_cancel_delay > 1000 ? auto_cancel_delay : 1000);
        }
    }

    /**
     * Single-button Activity form. ResetFooter's two-argument variant labels the one button from
     * positiveText, which defaults to OK, and hides the others. No negative or extra handler is
     * attached here.
     */
    final public static void Show(Activity activity, String message, String title, final Runnable positiveCallback) {
        if (activity == null || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) || activity.isFinishing())
            return;
        View view = View.inflate(activity, R.layout.message_box, null);
        // Because the label comes from positiveText, SetPositiveButtonText also affects this form,
        // not only CUSTOM layouts.
        ResetFooter(activity, view);
        dismiss();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (title == null || title.equals(""))
            view.findViewById(R.id.titleRL).setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.title)).setText(title);
        float default_text_size = DynamicUIHandler.GetDefaultTextSize(activity) * 0.8f;
        ((TextView) view.findViewById(R.id.message)).setText(Html.fromHtml(message));
        ((TextView) view.findViewById(R.id.title)).setTextSize(default_text_size);
        ((TextView) view.findViewById(R.id.message)).setTextSize(default_text_size);
        dialog.setContentView(view);
        dialog.setCancelable(is_cancelable);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!activity.isDestroyed())
                    dialog.show();
            } else
                dialog.show();
        } catch (Throwable th) {
            // Nothing is attached when show fails, so positiveCallback cannot run for this box.
            return;
        }
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        ViewGroup.LayoutParams params = view.findViewById(R.id.message_box_holder).getLayoutParams();
        params.width = (int) (80 / 100.0 * screenWidth);
        // The only handler besides cancel. With auto-close off and is_cancelable false, the box
        // closes only through this button or dismiss().
        view.findViewById(R.id.btnPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (dialog.isShowing())
                        dialog.cancel();
                } catch (Throwable th) {
                }
                positiveText = "OK";
                negativeText = "Cancel";
                extraText = "Abort";
                is_cancelable = false;
                auto_cancel = false;
                if (positiveCallback != null)
                    positiveCallback.run();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                positiveText = "OK";
                negativeText = "Cancel";
                extraText = "Abort";
                is_cancelable = false;
                auto_cancel = false;
                if (onCancelListener != null)
                    onCancelListener.onCancel(dialog);
            }
        });
        // In auto-close mode even the one visible button is hidden, so the timer is the only way
        // the positive callback runs.
        if (auto_cancel) {
            view.findViewById(R.id.btnPositive).setVisibility(View.GONE);
            view.findViewById(R.id.btnNegative).setVisibility(View.GONE);
            view.findViewById(R.id.btnExtra).setVisibility(View.GONE);
            final Dialog box = dialog;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Acts only on the box it was set for: a box closed or replaced before the
                    // delay ends is left alone and its callback does not run.
                    if (!box.isShowing())
                        return;
                    try {
                        box.cancel();
                    } catch (Throwable th) {
                    }
                    positiveText = "OK";
                    negativeText = "Cancel";
                    extraText = "Abort";
                    is_cancelable = false;
                    auto_cancel = false;
                    if (positiveCallback != null)
                        positiveCallback.run();
                }
            }, auto_cancel_delay > 1000 ? auto_cancel_delay : 1000);
        }
    }

    /**
     * Context counterpart of the single-button form. It is the only overload that sets the message
     * as plain text without Html.fromHtml.
     */
    final public static void Show(Context context, String message, String title, final Runnable positiveCallback) {
        if (context == null || ((context instanceof Activity) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ((Activity) context).isDestroyed())) || ((context instanceof Activity) && (((Activity) context).isFinishing())))
            return;
        View view = View.inflate(context, R.layout.message_box, null);
        // Single-button footer, labelled from positiveText.
        ResetFooter(context, view);
        dismiss();
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (title == null || title.equals(""))
            view.findViewById(R.id.titleRL).setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.title)).setText(title);
        float default_text_size = DynamicUIHandler.GetDefaultTextSize(context) * 0.8f;
        ((TextView) view.findViewById(R.id.message)).setText(message);
        ((TextView) view.findViewById(R.id.title)).setTextSize(default_text_size);
        ((TextView) view.findViewById(R.id.message)).setTextSize(default_text_size);
        dialog.setContentView(view);
        dialog.setCancelable(is_cancelable);

        // An exception here is ignored, as in the other Context overload.
        try {
            dialog.show();
        } catch (Throwable th) {
        }

        int screenWidth = DynamicUIHandler.screenWidth;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            screenWidth = DynamicUIHandler.screenHeight;

        ViewGroup.LayoutParams params = view.findViewById(R.id.message_box_holder).getLayoutParams();
        params.width = (int) (80 / 100.0 * screenWidth);
        // Closes, resets and runs positiveCallback, the same sequence as the Activity
        // single-button form.
        view.findViewById(R.id.btnPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (dialog.isShowing())
                        dialog.cancel();
                } catch (Throwable th) {
                }
                positiveText = "OK";
                negativeText = "Cancel";
                extraText = "Abort";
                is_cancelable = false;
                auto_cancel = false;
                if (positiveCallback != null)
                    positiveCallback.run();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                positiveText = "OK";
                negativeText = "Cancel";
                extraText = "Abort";
                is_cancelable = false;
                auto_cancel = false;
                if (onCancelListener != null)
                    onCancelListener.onCancel(dialog);
            }
        });
        // The timer is captured against this box, so dismissing it early or replacing it with
        // another Show stops the callback from running.
        if (auto_cancel) {
            view.findViewById(R.id.btnPositive).setVisibility(View.GONE);
            view.findViewById(R.id.btnNegative).setVisibility(View.GONE);
            view.findViewById(R.id.btnExtra).setVisibility(View.GONE);
            final Dialog box = dialog;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Acts only on the box it was set for: a box closed or replaced before the
                    // delay ends is left alone and its callback does not run.
                    if (!box.isShowing())
                        return;
                    try {
                        box.cancel();
                    } catch (Throwable th) {
                    }
                    positiveText = "OK";
                    negativeText = "Cancel";
                    extraText = "Abort";
                    is_cancelable = false;
                    auto_cancel = false;
                    if (positiveCallback != null)
                        positiveCallback.run();
                }
            }, auto_cancel_delay > 1000 ? auto_cancel_delay : 1000);
        }

    }

    /**
     * The message is shown as given, with its existing spans. Like the six-argument String
     * overload, it never shows the extra button.
     */
    final public static void Show(Activity activity, Spanned message, String title, final int buttonType, final Runnable positiveCallback, final Runnable negativeCallback) {
        // Same entry test as the Activity String overloads: null, finishing, or destroyed from API
        // 17 means no box.
        if (activity == null || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) || activity.isFinishing())
            return;
        View view = View.inflate(activity, R.layout.message_box, null);
        // Full button-type footer as in the six-argument String form; the extra button is hidden
        // further down.
        ResetFooter(activity, view, buttonType);
        dismiss();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (title == null || title.equals(""))
            view.findViewById(R.id.titleRL).setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.title)).setText(title);
        float default_text_size = DynamicUIHandler.GetDefaultTextSize(activity) * 0.8f;
        ((TextView) view.findViewById(R.id.message)).setText(message);
        ((TextView) view.findViewById(R.id.title)).setTextSize(default_text_size);
        ((TextView) view.findViewById(R.id.message)).setTextSize(default_text_size);
        dialog.setContentView(view);
        dialog.setCancelable(is_cancelable);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!activity.isDestroyed())
                    dialog.show();
            } else
                dialog.show();
        } catch (Throwable th) {
            // A failed show returns before any handler is attached.
            return;
        }
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        ViewGroup.LayoutParams params = view.findViewById(R.id.message_box_holder).getLayoutParams();
        // Same 80% sizing of the raw display width.
        params.width = (int) (80 / 100.0 * screenWidth);
        view.findViewById(R.id.btnPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (dialog.isShowing())
                        dialog.cancel();
                } catch (Throwable th) {
                }
                positiveText = "OK";
                negativeText = "Cancel";
                extraText = "Abort";
                is_cancelable = false;
                auto_cancel = false;
                if (positiveCallback != null)
                    positiveCallback.run();
            }
        });
        // The cancel listener is registered here before the negative handler. The order has no
        // effect, because none of these runs until after Show returns.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                positiveText = "OK";
                negativeText = "Cancel";
                extraText = "Abort";
                is_cancelable = false;
                auto_cancel = false;
                if (onCancelListener != null)
                    onCancelListener.onCancel(dialog);
            }
        });
        // Negative handler, with the same close, reset and callback sequence as the other
        // overloads.
        view.findViewById(R.id.btnNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (dialog.isShowing())
                        dialog.cancel();
                } catch (Throwable th) {
                }
                positiveText = "OK";
                negativeText = "Cancel";
                extraText = "Abort";
                is_cancelable = false;
                auto_cancel = false;
                if (negativeCallback != null)
                    negativeCallback.run();
            }
        });
        // There is no extra callback, so the extra button is hidden whatever buttonType chose.
        view.findViewById(R.id.btnExtra).setVisibility(View.GONE);
        if (auto_cancel) {
            view.findViewById(R.id.btnPositive).setVisibility(View.GONE);
            view.findViewById(R.id.btnNegative).setVisibility(View.GONE);
            view.findViewById(R.id.btnExtra).setVisibility(View.GONE);
            final Dialog box = dialog;
            // Same timed close: at least 1000 ms, then the positive callback, skipped if this box
            // is no longer showing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Acts only on the box it was set for: a box closed or replaced before the
                    // delay ends is left alone and its callback does not run.
                    if (!box.isShowing())
                        return;
                    try {
                        box.cancel();
                    } catch (Throwable th) {
                    }
                    positiveText = "OK";
                    negativeText = "Cancel";
                    extraText = "Abort";
                    is_cancelable = false;
                    auto_cancel = false;
                    if (positiveCallback != null)
                        positiveCallback.run();
                }
            }, auto_cancel_delay > 1000 ? auto_cancel_delay : 1000);
        }
    }

    /**
     * Stays registered across boxes, because no close path clears it; passing null stops the
     * forwarding.
     */
    final public static void SetOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        onCancelListener = cancelListener;
    }

    /**
     * Read by CUSTOM layouts and by the single-button overloads. In CUSTOM, a null or blank value
     * hides the positive button.
     */
    final public static void SetPositiveButtonText(String text) {
        positiveText = text;
    }

    /**
     * Read only for CUSTOM; a null or blank value hides the negative button.
     */
    final public static void SetNegativeButtonText(String text) {
        negativeText = text;
    }

    /**
     * Read only for CUSTOM. It can be seen only through the seven-argument overloads, because the
     * others hide the extra button.
     */
    final public static void SetExtraButtonText(String text) {
        extraText = text;
    }

    /**
     * Applies to boxes built afterwards, and is set back to false when a box closes by button,
     * cancel or timer.
     */
    final public static void SetCancelable(boolean cancelable) {
        is_cancelable = cancelable;
    }

    /**
     * Only the flag is reset after a close; the delay keeps its value until set again, and has no
     * effect while the flag is false.
     */
    final public static void SetAutoCancel(boolean autoCancel, int delay) {
        auto_cancel = autoCancel;
        auto_cancel_delay = delay;
    }

    /**
     * Styles and labels the three footer buttons of a freshly inflated view. Each gets the reduced
     * text size and the same vertical padding, then the switch picks labels and visibility. The
     * preset layouts take labels from string resources and ignore the static label fields.
     */
    private static void ResetFooter(Context context, View v, final int buttonType) {
        // The same 80% of the default size as the message, so the buttons and text match.
        float default_text_size = DynamicUIHandler.GetDefaultTextSize(context) * 0.8f;
        ((Button) v.findViewById(R.id.btnPositive)).setTextSize(default_text_size);
        ((Button) v.findViewById(R.id.btnNegative)).setTextSize(default_text_size);
        ((Button) v.findViewById(R.id.btnExtra)).setTextSize(default_text_size);
        // Sets top and bottom padding only; left and right are set to 0, replacing any horizontal
        // padding from the layout.
        int padding = DynamicUIHandler.GetFooterButtonPadding(context);
        v.findViewById(R.id.btnPositive).setPadding(0, padding, 0, padding);
        v.findViewById(R.id.btnNegative).setPadding(0, padding, 0, padding);
        v.findViewById(R.id.btnExtra).setPadding(0, padding, 0, padding);
        ((Button) v.findViewById(R.id.btnPositive)).setTransformationMethod(null);
        ((Button) v.findViewById(R.id.btnNegative)).setTransformationMethod(null);
        ((Button) v.findViewById(R.id.btnExtra)).setTransformationMethod(null);
        // The transformation methods cleared just above turn off a theme's all-caps styling, so
        // labels keep the case they are given.
        switch (buttonType) {
            // Only positive is shown, labelled OK; its visibility is left as inflated.
            case MESSAGE_BOX_BUTTON_OK:
                ((Button) v.findViewById(R.id.btnPositive)).setText(R.string.ok);
                v.findViewById(R.id.btnNegative).setVisibility(View.GONE);
                v.findViewById(R.id.btnExtra).setVisibility(View.GONE);
                break;
            // Positive and negative keep their inflated visibility; only the extra button is
            // hidden.
            case MESSAGE_BOX_BUTTON_OK_CANCEL:
                ((Button) v.findViewById(R.id.btnPositive)).setText(R.string.ok);
                ((Button) v.findViewById(R.id.btnNegative)).setText(R.string.cancel);
                v.findViewById(R.id.btnExtra).setVisibility(View.GONE);
                break;
            case MESSAGE_BOX_BUTTON_RETRY_CANCEL:
                ((Button) v.findViewById(R.id.btnPositive)).setText(R.string.retry);
                ((Button) v.findViewById(R.id.btnNegative)).setText(R.string.cancel);
                v.findViewById(R.id.btnExtra).setVisibility(View.GONE);
                break;
            // Presets differ only in the resources used for the two labels; all of them hide the
            // extra button.
            case MESSAGE_BOX_BUTTON_YES_NO:
                ((Button) v.findViewById(R.id.btnPositive)).setText(R.string.yes);
                ((Button) v.findViewById(R.id.btnNegative)).setText(R.string.no);
                v.findViewById(R.id.btnExtra).setVisibility(View.GONE);
                break;
            // Every label is set, even ones about to be hidden. Because of trim(), a label of only
            // spaces counts as empty: " " hides its button, while " Save " is shown with its
            // spaces.
            case MESSAGE_BOX_BUTTON_CUSTOM:
                ((Button) v.findViewById(R.id.btnPositive)).setText(positiveText);
                ((Button) v.findViewById(R.id.btnNegative)).setText(negativeText);
                ((Button) v.findViewById(R.id.btnExtra)).setText(extraText);
                // Each button's visibility is set explicitly, so a label cleared by a setter hides
                // its button even if the layout shows it.
                if (positiveText != null && positiveText.trim().length() > 0) {
                    v.findViewById(R.id.btnPositive).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.btnPositive).setVisibility(View.GONE);
                }
                if (negativeText != null && negativeText.trim().length() > 0) {
                    v.findViewById(R.id.btnNegative).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.btnNegative).setVisibility(View.GONE);
                }
                if (extraText != null && extraText.trim().length() > 0) {
                    v.findViewById(R.id.btnExtra).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.btnExtra).setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Single-button variant for the four-argument overloads: same sizing and padding, the positive
     * label taken from positiveText, and negative and extra always hidden.
     */
    private static void ResetFooter(Context context, View v) {
        float default_text_size = DynamicUIHandler.GetDefaultTextSize(context) * 0.8f;
        ((Button) v.findViewById(R.id.btnPositive)).setTextSize(default_text_size);
        ((Button) v.findViewById(R.id.btnNegative)).setTextSize(default_text_size);
        ((Button) v.findViewById(R.id.btnExtra)).setTextSize(default_text_size);
        int padding = DynamicUIHandler.GetFooterButtonPadding(context);
        v.findViewById(R.id.btnPositive).setPadding(0, padding, 0, padding);
        v.findViewById(R.id.btnNegative).setPadding(0, padding, 0, padding);
        v.findViewById(R.id.btnExtra).setPadding(0, padding, 0, padding);
        ((Button) v.findViewById(R.id.btnPositive)).setText(positiveText);
        // Hidden unconditionally, so negativeText and extraText have no effect on the
        // single-button overloads.
        v.findViewById(R.id.btnNegative).setVisibility(View.GONE);
        v.findViewById(R.id.btnExtra).setVisibility(View.GONE);
        ((Button) v.findViewById(R.id.btnPositive)).setTransformationMethod(null);
        ((Button) v.findViewById(R.id.btnNegative)).setTransformationMethod(null);
        ((Button) v.findViewById(R.id.btnExtra)).setTransformationMethod(null);
    }
}
