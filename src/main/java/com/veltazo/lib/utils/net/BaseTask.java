/*
 * Runs one piece of background work on a new thread and reports progress to a listener through a
 * Handler. execute starts the thread. run posts START, calls the subclass's doingBackground, then
 * posts SUCCESS with a non-null result or ERROR otherwise. TaskHandler turns those messages into
 * onPrepare, onSuccess and onError on the handler's thread, then interrupts and drops the worker
 * thread. cancel detaches the listener, so messages still pending are ignored.
 */
package com.veltazo.lib.utils.net;

import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;

public abstract class BaseTask implements Runnable {
    private static final String TAG = BaseTask.class.getSimpleName();

    public abstract Object doingBackground() throws UnsupportedEncodingException;

    private Thread mThread;
    private boolean isRunning = false;
    private OnTaskListener mListener;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the task. So the task
     * must be created on a thread with a Looper, and all listener callbacks run on that thread.
     */
    public Handler mHandler = new TaskHandler();

    private static final int START = 0;
    private static final int SUCCESS = 1;
    private static final int ERROR = 2;

    public interface OnTaskListener {

        void onPrepare();

        void onSuccess(Object obj);

        void onError();

    }

    public void execute() {
        isRunning = true;
        mThread = new Thread(this);
        mThread.start();
    }

    public void setListener(OnTaskListener listener) {
        this.mListener = listener;
    }

    @Override
    public void run() {
        Object obj = null;
        sendMsg(START, null);
        try {
            obj = doingBackground();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Cleared before the final message is posted, so isRunning() is already false when the
        // listener hears the outcome.
        isRunning = false;
        sendMsg(obj == null ? ERROR : SUCCESS, obj);
    }

    private void finish() {
        try {
            mThread.interrupt();
            mThread = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancel() {
        // A cancelled task reports nothing more to its listener.
        mListener = null;
        try {
            mThread.interrupt();
            mThread = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected boolean isRunning() {
        return isRunning;
    }

    private void sendMsg(int what, Object obj) {
        Message msg = mHandler.obtainMessage();
        msg.what = what;
        if (obj != null)
            msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    private class TaskHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case START:
                    if (mListener != null)
                        mListener.onPrepare();
                    break;
                case SUCCESS:
                    if (mListener != null)
                        mListener.onSuccess(msg.obj);
                    finish();
                    break;
                case ERROR:
                    if (mListener != null)
                        mListener.onError();
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

}
