package com.bravolor.mainmodel.others;

import android.os.AsyncTask;

/**
 * Raw AsyncTask for loading items off the main thread. Subclasses override either the Object
 * forms or the String forms: the params are copied into a String[] and handed to
 * doInBackground(String...), and the result is handed to onPostExecute(String).
 */
public class GetItemsAsysn extends AsyncTask {

    @Override
    protected Object doInBackground(Object[] params) {
        String[] strings = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            strings[i] = (String) params[i];
        }
        return doInBackground(strings);
    }

    protected String doInBackground(String... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        onPostExecute((String) result);
    }

    protected void onPostExecute(String result) {
    }
}
