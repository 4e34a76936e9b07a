// Stand-in for the vendor home/user/device SDK (not served by any registry): its user (account)
// part, returned by ThingHomeSdk.getUserInstance(). A plain sign-in stand-in: an account
// registered here with the code this stand-in mailed (CloudStandIn.mailbox) signs in with its
// password; anything else is refused through onError. Third-party sign-in has no service here.
package com.calverex.smart.home.sdk;

import com.calverex.smart.android.user.api.ILoginCallback;
import com.calverex.smart.android.user.api.ILogoutCallback;
import com.calverex.smart.android.user.api.IRegisterCallback;
import com.calverex.smart.android.user.api.IResetPasswordCallback;
import com.calverex.smart.android.user.api.IValidateCallback;
import com.calverex.smart.android.user.bean.Domain;
import com.calverex.smart.android.user.bean.User;
import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;

public class UserStandIn {
    private static final String NO_THIRD_PARTY = "no third-party sign-in service in this stand-in";

    public boolean isLogin() {
        synchronized (CloudStandIn.class) {
            return CloudStandIn.signedIn != null;
        }
    }

    public User getUser() {
        synchronized (CloudStandIn.class) {
            return CloudStandIn.signedIn;
        }
    }

    public void getRegisterEmailValidateCode(String countryCode, String email, final IResultCallback callback) {
        final boolean exists;
        synchronized (CloudStandIn.class) {
            exists = CloudStandIn.accounts.containsKey(CloudStandIn.key(email));
            if (!exists) {
                CloudStandIn.issueCode(email);
            }
        }
        CloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (exists) {
                    callback.onError("IS_EXISTS", "the account already exists");
                } else {
                    callback.onSuccess();
                }
            }
        });
    }

    public void registerAccountWithEmail(String countryCode, String email, String password, String code,
                                         final IRegisterCallback callback) {
        String error = null;
        User user = null;
        synchronized (CloudStandIn.class) {
            String key = CloudStandIn.key(email);
            if (CloudStandIn.accounts.containsKey(key)) {
                error = "IS_EXISTS";
            } else if (!CloudStandIn.takeCode(email, code)) {
                error = "EMAIL_CODE_WRONG";
            } else {
                user = new User(CloudStandIn.newId("u"), email.trim(), new Domain(regionOf(countryCode)));
                CloudStandIn.accounts.put(key, new CloudStandIn.Account(password, user));
            }
        }
        final User result = user;
        final String failure = error;
        CloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    callback.onError(failure, failure);
                } else {
                    callback.onSuccess(result);
                }
            }
        });
    }

    public void loginWithEmail(String countryCode, String email, String password, final ILoginCallback callback) {
        String error = null;
        User user = null;
        synchronized (CloudStandIn.class) {
            CloudStandIn.Account account = CloudStandIn.accounts.get(CloudStandIn.key(email));
            if (account == null) {
                error = "USER_ID_NOT_EXIST";
            } else if (!account.password.equals(password)) {
                error = "USER_PASSWD_WRONG";
            } else {
                user = account.user;
                CloudStandIn.signedIn = user;
            }
        }
        answerLogin(callback, user, error, "USER_PASSWD_WRONG".equals(error) ? "wrong password" : "no such account");
    }

    public void getEmailValidateCode(String countryCode, String email, final IValidateCallback callback) {
        final boolean exists;
        synchronized (CloudStandIn.class) {
            exists = CloudStandIn.accounts.containsKey(CloudStandIn.key(email));
            if (exists) {
                CloudStandIn.issueCode(email);
            }
        }
        CloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (exists) {
                    callback.onSuccess();
                } else {
                    callback.onError("USERNAME_NO_EXISTENT", "no such account");
                }
            }
        });
    }

    public void resetEmailPassword(String countryCode, String email, String code, String newPassword,
                                   final IResetPasswordCallback callback) {
        String error = null;
        synchronized (CloudStandIn.class) {
            CloudStandIn.Account account = CloudStandIn.accounts.get(CloudStandIn.key(email));
            if (account == null) {
                error = "USER_ID_NOT_EXIST";
            } else if (!CloudStandIn.takeCode(email, code)) {
                error = "EMAIL_CODE_WRONG";
            } else {
                account.password = newPassword;
            }
        }
        final String result = error;
        CloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    callback.onError(result, result);
                } else {
                    callback.onSuccess();
                }
            }
        });
    }

    public void logout(final ILogoutCallback callback) {
        synchronized (CloudStandIn.class) {
            CloudStandIn.signedIn = null;
        }
        CloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    /** Removes the signed-in account with its homes and devices, which ends the sign-in. */
    public void cancelAccount(final IResultCallback callback) {
        final boolean signedIn;
        synchronized (CloudStandIn.class) {
            User user = CloudStandIn.signedIn;
            signedIn = user != null;
            if (signedIn) {
                for (Long homeId : new ArrayList<>(CloudStandIn.homes.keySet())) {
                    if (user.getUid().equals(CloudStandIn.homeOwners.get(homeId))) {
                        HomeBean home = CloudStandIn.homes.get(homeId);
                        for (DeviceBean bean : new ArrayList<>(home.getDeviceList())) {
                            CloudStandIn.removeDevice(bean.getDevId());
                        }
                        CloudStandIn.homes.remove(homeId);
                        CloudStandIn.homeOwners.remove(homeId);
                    }
                }
                CloudStandIn.accounts.remove(CloudStandIn.key(user.getEmail()));
                CloudStandIn.signedIn = null;
            }
        }
        CloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (signedIn) {
                    callback.onSuccess();
                } else {
                    callback.onError("USER_SESSION_INVALID", "nobody is signed in");
                }
            }
        });
    }

    public void thirdLogin(String countryCode, String token, String type, String extraInfo, ILoginCallback callback) {
        answerLogin(callback, null, "NOT_SUPPORTED", NO_THIRD_PARTY);
    }

    public void loginByFacebook(String countryCode, String token, ILoginCallback callback) {
        answerLogin(callback, null, "NOT_SUPPORTED", NO_THIRD_PARTY);
    }

    public void loginByWechat(String countryCode, String code, ILoginCallback callback) {
        answerLogin(callback, null, "NOT_SUPPORTED", NO_THIRD_PARTY);
    }

    private static void answerLogin(final ILoginCallback callback, final User user, final String error,
                                    final String message) {
        CloudStandIn.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(error, message);
                } else {
                    callback.onSuccess(user);
                }
            }
        });
    }

    /** Accounts of country code 86 belong to the "AY" region, all others to "AZ". */
    private static String regionOf(String countryCode) {
        return "86".equals(countryCode) ? "AY" : "AZ";
    }
}
