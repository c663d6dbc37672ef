/*
 * Holds sign-in state as a single access token in PrefUtil. signIn stores the token from the
 * server reply, getAuthorizationHeader turns it into a Bearer value for FoldioService calls,
 * isSignedIn checks that it is present, and logout clears it and restarts at EntryActivity.
 * Replies arrive on the main thread through FoldioService's executor, so listeners may update
 * views.
 */
package com.dralevik.foldio360.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dralevik.foldio360.MainApplication;
import com.dralevik.foldio360.network.FoldioService;
import com.dralevik.foldio360.network.model.ResLogin;
import com.dralevik.foldio360.network.model.ResLogout;
import com.dralevik.foldio360.network.model.ResRegister;
import com.dralevik.foldio360.util.Logger;
import com.dralevik.foldio360.util.PrefUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-in state. The server's access token is kept with PrefUtil and sent back as the
 * Authorization header.
 */
public class LoginManager {

    /**
     * Every read and write in this class uses this one key.
     */
    private static final String PREFKEY_ACCESS_TOKEN = "access_token";

    /**
     * Each request made here calls exactly one of these two methods, on the main thread.
     */
    public interface LoginListener {
        void onSuccess();

        void onFailure(String message);
    }

    public static boolean isSignedIn(Context context) {
        // A null or empty token counts as signed out.
        return !TextUtils.isEmpty(PrefUtil.getString(context, PREFKEY_ACCESS_TOKEN));
    }

    /**
     * "Bearer <token>", or null when nobody is signed in (Retrofit then sends no header).
     */
    public static String getAuthorizationHeader() {
        String token = PrefUtil.getString(MainApplication.getContext(), PREFKEY_ACCESS_TOKEN);
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        return "Bearer " + token;
    }

    /**
     * Signs in; a reply with code 0 and a token keeps the token.
     */
    public static void signIn(final Context context, String email, String password, final LoginListener listener) {
        FoldioService service = FoldioService.retrofit.create(FoldioService.class);
        service.login(email, password).enqueue(new Callback<ResLogin>() {
            @Override
            public void onResponse(Call<ResLogin> call, Response<ResLogin> response) {
                Logger.d(call, response);
                ResLogin res = response.body();
                // An HTTP success alone is not enough: the body must report code 0 and carry a
                // non-empty token, otherwise nothing is stored.
                if (response.isSuccessful() && res != null && res.code == 0 && !TextUtils.isEmpty(res.access_token)) {
                    PrefUtil.putString(context, PREFKEY_ACCESS_TOKEN, res.access_token);
                    listener.onSuccess();
                } else {
                    // A body with code 5 gives "Sign-in failed (code 5)". A reply without a body,
                    // such as an HTTP 500 whose body Retrofit leaves null, gives "Sign-in failed
                    // (HTTP 500)".
                    listener.onFailure("Sign-in failed (" + (res != null ? "code " + res.code : "HTTP " + response.code()) + ")");
                }
            }

            @Override
            public void onFailure(Call<ResLogin> call, Throwable t) {
                // Network and parse errors end here with no Response, so null is passed to
                // Logger.d in its place.
                Logger.d(call, null);
                listener.onFailure("Sign-in failed: " + t.getMessage());
            }
        });
    }

    /**
     * Registers an account; signing in is a separate step.
     */
    public static void signUp(String email, String password, final LoginListener listener) {
        FoldioService service = FoldioService.retrofit.create(FoldioService.class);
        service.register(email, password).enqueue(new Callback<ResRegister>() {
            @Override
            public void onResponse(Call<ResRegister> call, Response<ResRegister> response) {
                Logger.d(call, response);
                ResRegister res = response.body();
                if (response.isSuccessful() && res != null && res.code == 0) {
                    listener.onSuccess();
                } else {
                    listener.onFailure("Sign-up failed (" + (res != null ? "code " + res.code : "HTTP " + response.code()) + ")");
                }
            }

            @Override
            public void onFailure(Call<ResRegister> call, Throwable t) {
                Logger.d(call, null);
                listener.onFailure("Sign-up failed: " + t.getMessage());
            }
        });
    }

    /**
     * Tells the server, forgets the token and returns to EntryActivity in a fresh task.
     */
    public static void logout(Activity activity) {
        // The header is read before the token is cleared, so the server call can still carry it.
        String authorization = getAuthorizationHeader();
        if (authorization != null) {
            FoldioService.retrofit.create(FoldioService.class).logout(authorization).enqueue(new Callback<ResLogout>() {
                @Override
                public void onResponse(Call<ResLogout> call, Response<ResLogout> response) {
                    Logger.d(call, response);
                }

                @Override
                public void onFailure(Call<ResLogout> call, Throwable t) {
                    Logger.d(call, null);
                }
            });
        }
        // The token is cleared at once, without waiting for the server reply, so a failed logout
        // call still signs the app out.
        PrefUtil.putString(activity, PREFKEY_ACCESS_TOKEN, null);

        Intent intent = new Intent(activity, EntryActivity.class);
        // NEW_TASK together with CLEAR_TASK drops every activity in the task, so back cannot
        // return to signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
