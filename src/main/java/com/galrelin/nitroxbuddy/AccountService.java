/*
 * Provides one shared client for an account web service. It handles login, registration, password
 * reset, reading owner and product-registration details, registering a product and fetching
 * tutorial videos. Each public request method builds an HttpRequest through createRequest, stores
 * the caller's ResponseCallback in a field for that request kind, and enqueues the request on the
 * shared RequestQueue. While that field is still set, the method returns false and sends nothing.
 * The matching ResponseHandler reads the reply, calls the stored callback and clears the field so
 * the next request of that kind can go out. Login also keeps a password digest and the verified
 * result, which isLoggedIn reads.
 */
package com.galrelin.nitroxbuddy;

import com.galrelin.common.licensing.VerifyResultCopy;
import com.galrelin.common.security.DeviceSecurity;
import com.galrelin.common.security.VerifyResult;
import com.galrelin.common.util.Clock;
import com.galrelin.common.networking.ResponseHandler;
import com.galrelin.common.networking.ResponseCallback;
import com.galrelin.common.networking.RequestQueue;
import com.galrelin.common.networking.HttpRequest;
import com.galrelin.common.networking.RequestParam;
import com.galrelin.common.networking.ServerConfig;
import com.galrelin.common.serialize.Persisted;
import com.galrelin.common.serialize.ValueReader;
import com.galrelin.common.serialize.text.TextValueReader;
import com.galrelin.common.networking.login.AccountListener;
import com.galrelin.common.networking.login.LoginService;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class AccountService implements LoginService {

    /**
     * Filled lazily by getInstance through createInstance, which a subclass may override to supply
     * its own type.
     */
    protected static AccountService instance;

    /**
     * Server settings behind every request; requestTutorialVideos also asks it whether the service
     * is offline before sending.
     */
    private ServerConfig requestConfig = new ServerConfig("www.service.example", "");
    /**
     * Every request method enqueues here, so all traffic shares requestConfig.
     */
    protected RequestQueue httpClient = new RequestQueue(requestConfig);

    /**
     * Set by login to the id it sends before any reply arrives; scubaEarthLoginResponse resets it
     * to null on a null or empty reply.
     */
    protected String personalId;

    /**
     * Sent as app_id by login, loginHashed and requestTutorialVideos, and by createRequest
     * whenever an action is given.
     */
    protected String appId = "YOUR_APP_ID";

    /**
     * Null until a handler stores a result; isLoggedIn reads its valid flag.
     */
    protected VerifyResultCopy loginResult;

    /**
     * -1 marks no id; the handlers here only ever reset it to -1.
     */
    protected int loggedInId = -1;

    /**
     * Both login paths store this in lower case, and loginResponse passes it to
     * DeviceSecurity.verifyKey together with a 40-character reply.
     */
    private String passwordDigest;

    /**
     * Used by both login and loginHashed. It sorts a reply into three cases: null, exactly 40
     * characters, or anything else.
     */
    private ResponseHandler loginResponse = new ResponseHandler() {
        @Override
        public void onResponse(String s) {
            // A null reply is reported through onSuccess with valid false rather than through
            // onError, and loginResult is left as it was.
            if (s == null) {
                VerifyResult result = new VerifyResult(false);

                // Only the callback is cleared after use, so login can be called again;
                // loginListener stays registered and hears every outcome.
                if (loginCallback != null) {
                    loginCallback.onSuccess(result);
                    loginCallback = null;
                }

                if (loginListener != null) {
                    loginListener.onAccount(result);
                }

            } else if (s.length() == 40) {
                // A 40-character reply carries the key to verify against the password digest
                VerifyResult result = DeviceSecurity.verifyKey(passwordDigest, s);
                // The callback receives this stored copy, while the listener receives the original
                // result from verifyKey.
                loginResult = new VerifyResultCopy(result);

                if (loginCallback != null) {
                    loginCallback.onSuccess(loginResult);
                    loginCallback = null;
                }

                if (loginListener != null) {
                    loginListener.onAccount(result);
                }

            } else if (loginCallback != null) {
                // Any other reply text is handed over as an error message; loginResult and the
                // listener are untouched, and with no callback pending the reply is simply
                // dropped.
                loginCallback.onError(s);
                loginCallback = null;
            }
        }

        @Override
        public void onFailure(String s) {
            // Transport failures reach only the callback; the listener is not told.
            if (loginCallback != null) {
                loginCallback.onError(s);
                loginCallback = null;
            }
        }
    };

    /**
     * Ends the session on a null or an empty reply by clearing personalId and loggedInId; any
     * other text becomes an error for the pending callback.
     */
    private ResponseHandler scubaEarthLoginResponse = new ResponseHandler() {
        @Override
        public void onResponse(String s) {

            // A null reply reports the validity already stored in loginResult, so it reads that
            // field and leaves it unchanged.
            if (s == null) {
                if (loginCallback != null)
                    loginCallback.onSuccess(new VerifyResult(loginResult.valid));

                if (loginListener != null)
                    loginListener.onAccount(new VerifyResult(loginResult.valid));

                personalId = null;
                loggedInId = -1;

            } else if (s.length() == 0) {
                // An empty reply replaces the stored result with an invalid one, so isLoggedIn
                // returns false afterwards.
                loginResult = new VerifyResultCopy(false);

                if (loginCallback != null)
                    loginCallback.onSuccess(loginResult);

                if (loginListener != null)
                    loginListener.onAccount(loginResult);

                personalId = null;
                loggedInId = -1;

            } else if (loginCallback != null) {
                loginCallback.onError(s);

            } else {
                // With no callback pending there is nothing to clear, so the shared reset below is
                // skipped.
                return;
            }

            // Single reset point for the three branches above.
            loginCallback = null;
        }

        @Override
        public void onFailure(String s) {
            if (loginCallback != null) {
                loginCallback.onError(s);
                loginCallback = null;
            }
        }
    };

    /**
     * Counts as success only when the reply starts with the fixed account-created prefix; the
     * whole reply text goes to onSuccess.
     */
    private ResponseHandler registerResponse = new ResponseHandler() {
        @Override
        public void onResponse(String response) {
            if (response.startsWith("ok. account created:")) {
                if (registerCallback != null) {
                    registerCallback.onSuccess(response);
                    registerCallback = null;
                }
            } else {
                // Routing through onFailure keeps the error report and the clearing of
                // registerCallback in one place.
                onFailure(response);
            }
        }

        @Override
        public void onFailure(String response) {
            if (registerCallback != null) {
                registerCallback.onError(response);
                registerCallback = null;
            }
        }
    };

    /**
     * Same prefix test as registration, here for the password-reset confirmation.
     */
    private ResponseHandler passwordResetResponse = new ResponseHandler() {
        @Override
        public void onResponse(String response) {
            if (response.startsWith("ok. password reset")) {
                if (passwordResetCallback != null) {
                    passwordResetCallback.onSuccess(response);
                    passwordResetCallback = null;
                }
            } else {
                onFailure(response);
            }
        }

        @Override
        public void onFailure(String response) {
            if (passwordResetCallback != null) {
                passwordResetCallback.onError(response);
                passwordResetCallback = null;
            }
        }
    };

    private ResponseHandler ownerInfoResponse = new ResponseHandler() {
        @Override
        public void onResponse(String response) {
            // ownerInfoRetry is cleared before resending, so a second 404 goes down the parsing
            // path below instead of looping.
            if (response.equals("404") && ownerInfoRetry) {
                // Fall back once to the older endpoint
                ownerInfoRetry = false;
                // ownerInfoCallback stays set during the retry, so the same caller gets the final
                // answer and new requestOwnerInformation calls keep returning false meanwhile.
                HttpRequest request = createRequest("mobile/divePAL/log/read_owner_information.php", null, ownerInfoResponse);
                httpClient.enqueue(request);

            } else {
                ValueReader reader = new TextValueReader(response);

                List<String> values = new ArrayList<String>();

                if (reader.beginGroup("ownerInformation")) {
                    // One Persisted holder is reused for all eight reads, and its value is
                    // appended after each one. The list order is firstName, lastName, address,
                    // city, zip, state, country, email, so index 4 is zip and index 5 is state.
                    Persisted<String> value = new Persisted<String>();
                    reader.readString("firstName", value);
                    values.add(value.get());
                    reader.readString("lastName", value);
                    values.add(value.get());
                    reader.readString("address", value);
                    values.add(value.get());
                    reader.readString("city", value);
                    values.add(value.get());
                    reader.readString("zip", value);
                    values.add(value.get());
                    reader.readString("state", value);
                    values.add(value.get());
                    reader.readString("country", value);
                    values.add(value.get());
                    reader.readString("email", value);
                    values.add(value.get());
                    reader.endGroup();
                }

                // All eight adds happen inside the group, so without an ownerInformation group the
                // list stays empty. That case is reported as an invalid response through
                // onFailure, which also clears the callback.
                if (values.size() != 8) {
                    onFailure("Invalid response from server");
                } else if (ownerInfoCallback != null) {
                    ownerInfoCallback.onSuccess(values);
                    ownerInfoCallback = null;
                }
            }
        }

        @Override
        public void onFailure(String response) {
            if (ownerInfoCallback != null) {
                ownerInfoCallback.onError(response);
                ownerInfoCallback = null;
            }
        }
    };

    /**
     * Parses like the owner-information handler, without a fallback endpoint. The eight-entry list
     * is purchaseDate, storeName, storeAddress, storeCity, storeZIP, storeState, storeCountry,
     * storeWebsite.
     */
    private ResponseHandler productInfoResponse = new ResponseHandler() {
        @Override
        public void onResponse(String response) {
            ValueReader reader = new TextValueReader(response);

            List<String> values = new ArrayList<String>();

            if (reader.beginGroup("productRegistration")) {
                Persisted<String> value = new Persisted<String>();
                reader.readString("purchaseDate", value); values.add(value.get());
                reader.readString("storeName", value); values.add(value.get());
                reader.readString("storeAddress", value); values.add(value.get());
                reader.readString("storeCity", value); values.add(value.get());
                reader.readString("storeZIP", value); values.add(value.get());
                reader.readString("storeState", value); values.add(value.get());
                reader.readString("storeCountry", value); values.add(value.get());
                reader.readString("storeWebsite", value); values.add(value.get());
                reader.endGroup();
            }

            if (values.size() != 8) {
                onFailure("Invalid response from server");
            } else if (productInfoCallback != null) {
                productInfoCallback.onSuccess(values);
                productInfoCallback = null;
            }
        }

        @Override
        public void onFailure(String response) {
            if (productInfoCallback != null) {
                productInfoCallback.onError(response);
                productInfoCallback = null;
            }
        }
    };

    /**
     * Any reply text counts as success; only transport failures reach onError.
     */
    private ResponseHandler registerProductResponse = new ResponseHandler() {
        @Override
        public void onResponse(String response) {
            // An "in_use" reply (already registered) is passed on too; the caller tells it apart
            if (registerProductCallback != null) {
                registerProductCallback.onSuccess(response);
                registerProductCallback = null;
            }
        }

        @Override
        public void onFailure(String response) {
            if (registerProductCallback != null) {
                registerProductCallback.onError(response);
                registerProductCallback = null;
            }
        }
    };

    /**
     * Hands the raw reply text to the callback without parsing it.
     */
    private ResponseHandler tutorialResponse = new ResponseHandler() {
        @Override
        public void onResponse(String response) {
            if (tutorialCallback != null) {
                tutorialCallback.onSuccess(response);
                tutorialCallback = null;
            }
        }

        @Override
        public void onFailure(String response) {
            if (tutorialCallback != null) {
                tutorialCallback.onError(response);
                tutorialCallback = null;
            }
        }
    };

    /**
     * Returns false before any result is stored. Otherwise it returns the last stored copy's flag,
     * which a null login reply leaves as it was.
     */
    public boolean isLoggedIn() {
        return loginResult != null ? loginResult.valid : false;
    }

    /**
     * Sets the path and handler; app_id and action are added only for a non-null action. Every
     * caller here passes null and adds its own parameters.
     */
    protected HttpRequest createRequest(String address, String action, ResponseHandler resp) {
        HttpRequest request = new HttpRequest();
        request.setPath(address);

        if (action != null) {
            request.addParameter("app_id", appId);
            request.addParameter("action", action);
        }

        request.setHandler(resp);
        return request;
    }

    /**
     * Protected, so instances come from createInstance or a subclass rather than direct
     * construction.
     */
    protected AccountService() {
        super();
    }

    protected static AccountService createInstance() {
        return new AccountService();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AccountService getInstance() {
        if (instance == null)
            instance = createInstance();

        return instance;
    }

    /**
     * Package-private; non-null means a tutorial request is in flight.
     */
    ResponseCallback<String> tutorialCallback;
    public boolean requestTutorialVideos(int moduleId, int sectionId, ResponseCallback<String> listener) {
        // Refuses while a request is pending or the configuration reports offline, and stores the
        // callback only after both checks pass.
        if (tutorialCallback == null && !requestConfig.isOffline()) {
            tutorialCallback = listener;

            HttpRequest request = createRequest("mobile/divePAL/tutorial/TutorialVideos.php", null, tutorialResponse);
            request.addParameter("app_id", appId);
            // Ids are sent as decimal text, e.g. moduleId 3 becomes "3".
            request.addParameter("module_id", Integer.toString(moduleId));
            request.addParameter("section_id", Integer.toString(sectionId));
            request.addParameter("smallVideo", "1");
            request.setHandler(tutorialResponse);

            httpClient.enqueue(request);
            return true;
        }
        return false;
    }

    private ResponseCallback<List<String>> ownerInfoCallback;
    /**
     * Set to true by each new request and cleared by the first 404, so each request falls back at
     * most once.
     */
    private boolean ownerInfoRetry;
    public boolean requestOwnerInformation(ResponseCallback<List<String>> listener) {
        if (ownerInfoCallback == null) {
            // The callback and retry flag are set before enqueue, so the handler finds them
            // whenever the reply arrives.
            HttpRequest request = createRequest("mobile/divePAL/log/read_owner_information_new.php", null, ownerInfoResponse);
            ownerInfoCallback = listener;
            ownerInfoRetry = true;
            httpClient.enqueue(request);
            return true;
        }
        return false;
    }

    /**
     * Carries everything registerProduct sends; activationDate and purchaseDate must be non-null
     * because getTime is called on both.
     */
    public static class ProductRegistration {
        public String uniqueId;
        public String barCode;
        public Clock activationDate;
        public Clock purchaseDate;
        public String storeName;
        public String storeAddress;
        public String storeCity;
        public String storeZip;
        public String storeState;
        public String storeCountry;
        public String storeWebsite;
        public String firstName;
        public String lastName;
        public String address;
        public String city;
        public String state;
        public String zip;
        public String country;
        public String email;
    }

    private ResponseCallback<String> registerProductCallback;
    public boolean registerProduct(ProductRegistration info, ResponseCallback<String> responder) {
        if (registerProductCallback == null) {
            final HttpRequest request = createRequest("mobile/divePAL/log/write_product_registration_new.php", null, registerProductResponse);
            registerProductCallback = responder;

            // Both Clock values are formatted as year-month-day followed by 24-hour time to the
            // second.
            SimpleDateFormat formatter = Clock.createDateFormat("yyyy-MM-dd HH:mm:ss");
            // Every field goes out as a POST parameter, in contrast to the addParameter calls used
            // by login and requestProductInfo.
            request.addParam(new RequestParam("unique_id", info.uniqueId, RequestParam.ParamType.POST));
            request.addParam(new RequestParam("bar_code", info.barCode, RequestParam.ParamType.POST));
            request.addParam(new RequestParam("activation_date", formatter.format(info.activationDate.getTime()), RequestParam.ParamType.POST));
            request.addParam(new RequestParam("purchase_date", formatter.format(info.purchaseDate.getTime()), RequestParam.ParamType.POST));
            request.addParam(new RequestParam("store_name", info.storeName, RequestParam.ParamType.POST));
            request.addParam(new RequestParam("store_address", info.storeAddress, RequestParam.ParamType.POST));
            request.addParam(new RequestParam("store_city", info.storeCity, RequestParam.ParamType.POST));
            request.addParam(new RequestParam("store_country", info.storeCountry, RequestParam.ParamType.POST));
            request.addParam(new RequestParam("store_state", info.storeState, RequestParam.ParamType.POST));
            request.addParam(new RequestParam("store_website", info.storeWebsite, RequestParam.ParamType.POST));
            request.addParam(new RequestParam("store_zip", info.storeZip, RequestParam.ParamType.POST));
            request.addParam(new RequestParam("first_name", info.firstName, RequestParam.ParamType.POST));
            request.addParam(new RequestParam("last_name", info.lastName, RequestParam.ParamType.POST));
            request.addParam(new RequestParam("address", info.address, RequestParam.ParamType.POST));
            request.addParam(new RequestParam("city", info.city, RequestParam.ParamType.POST));
            request.addParam(new RequestParam("country", info.country, RequestParam.ParamType.POST));
            request.addParam(new RequestParam("state", info.state, RequestParam.ParamType.POST));
            request.addParam(new RequestParam("email", info.email, RequestParam.ParamType.POST));
            request.addParam(new RequestParam("zip", info.zip, RequestParam.ParamType.POST));
            httpClient.enqueue(request);
            return true;
        }
        return false;
    }

    /**
     * Notified of login outcomes by the handlers and, unlike loginCallback, never cleared by them.
     */
    private AccountListener loginListener;
    /**
     * Shared by login and loginHashed, so only one of the two can be pending at a time.
     */
    private ResponseCallback<VerifyResult> loginCallback;
    @Override
    public boolean login(String id, String passwordSecure, String deviceId, ResponseCallback<VerifyResult> responder) {
        if (loginCallback == null) {
            final HttpRequest login = createRequest("mobile/divePAL/user/LoginNew.php", null, loginResponse);
            loginCallback = responder;
            // app_id, personalId and uuid go through addParameter, while the password is a POST
            // RequestParam.
            login.addParameter("app_id", appId);
            login.addParameter("personalId", id);
            login.addParam(new RequestParam("password", passwordSecure, RequestParam.ParamType.POST));
            login.addParameter("uuid", deviceId);
            // Kept in lower case for checking a 40-character reply; personalId is recorded now,
            // before the server has answered.
            passwordDigest = passwordSecure.toLowerCase();
            personalId = id;
            httpClient.enqueue(login);
            return true;
        }
        return false;
    }

    private ResponseCallback<String> registerCallback;
    @Override
    public boolean register(String personalId, String password, String email, String firstname, String lastname, ResponseCallback<String> callback) {
        // A second registration is refused until the first one's handler clears registerCallback.
        if (registerCallback == null) {
            final HttpRequest register = createRequest("mobile/registration/RegisterNew.php", null, registerResponse);
            registerCallback = callback;

            register.addParam(new RequestParam("personalId", personalId, RequestParam.ParamType.POST));
            register.addParam(new RequestParam("email", email, RequestParam.ParamType.POST));
            register.addParam(new RequestParam("password", password, RequestParam.ParamType.POST));
            register.addParam(new RequestParam("first_name", firstname, RequestParam.ParamType.POST));
            register.addParam(new RequestParam("last_name", lastname, RequestParam.ParamType.POST));

            httpClient.enqueue(register);
            return true;
        }
        return false;
    }

    private ResponseCallback<String> passwordResetCallback;
    @Override
    public boolean sendPasswordReset(String email, ResponseCallback<String> callback) {
        // Only the email is sent; the reply is judged by registerResponse's sibling handler for
        // the reset prefix.
        if (passwordResetCallback == null) {
            final HttpRequest reset = createRequest("mobile/registration/PasswordReset.php", null, passwordResetResponse);
            passwordResetCallback = callback;

            reset.addParam(new RequestParam("email", email, RequestParam.ParamType.POST));
            httpClient.enqueue(reset);
            return true;
        }
        return false;
    }

    private ResponseCallback<List<String>> productInfoCallback;
    public boolean requestProductInfo(String uniqueId, String barCode, ResponseCallback<List<String>> responder) {
        // bar_code and unique_id go through addParameter; the reply is parsed by
        // productInfoResponse into eight store fields.
        if (productInfoCallback == null) {
            final HttpRequest request = createRequest("mobile/divePAL/log/read_product_registration.php", null, productInfoResponse);
            productInfoCallback = responder;

            request.addParameter("bar_code", barCode);
            request.addParameter("unique_id", uniqueId);

            httpClient.enqueue(request);
            return true;
        }
        return false;
    }

    @Override
    public boolean loginHashed(String id, String password, String deviceId, ResponseCallback<VerifyResult> responder) {
        if (loginCallback == null) {
            final HttpRequest login = createRequest("mobile/divePAL/user/LoginScubaEarth.php", null, loginResponse);
            loginCallback = responder;

            login.addParam(new RequestParam("app_id", appId, RequestParam.ParamType.POST));
            login.addParam(new RequestParam("personalId", id, RequestParam.ParamType.POST));
            login.addParam(new RequestParam("password", password, RequestParam.ParamType.POST));
            login.addParam(new RequestParam("uuid", deviceId, RequestParam.ParamType.POST));

            // A null password skips the digest, so passwordDigest keeps whatever an earlier login
            // stored.
            if (password != null) {
                // Keep the MD5 hex digest of the password for verifying the returned key
                try {
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    // MD5 yields 16 bytes, which the loop turns into 32 hex characters.
                    byte passwordBytes[] = md5.digest(password.getBytes("UTF-8"));

                    String hexResult = "";
                    for (int i = 0; i < passwordBytes.length; i++) {
                        // %02x prints a byte as two unsigned hex digits, e.g. 10 becomes "0a" and
                        // -1 becomes "ff".
                        hexResult += String.format("%02x", passwordBytes[i]);
                    }

                    // If either exception is thrown, the empty catches leave password as the
                    // original text, and that text is lowercased instead.
                    password = hexResult;

                } catch (NoSuchAlgorithmException e) {
                } catch (UnsupportedEncodingException e) {
                }

                // The hex from %02x is already lower case, so toLowerCase changes only the
                // non-hashed fallback.
                passwordDigest = password.toLowerCase();
            }

            httpClient.enqueue(login);
            return true;
        }
        return false;
    }
}
