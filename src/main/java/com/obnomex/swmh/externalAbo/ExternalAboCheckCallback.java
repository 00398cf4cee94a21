/*
 * Runs the external abo check as a chain of asynchronous steps, each started from the success
 * branch of the previous listener. The steps are device status, then token refresh (or session
 * refresh when that returns false), remote status, login status and finally access rights. Results
 * land in shared fields of the C1ExternalAbo: mCheckStatus, mLastCheckErrorMessage, the three
 * access flags and mCheckDone, which is set at the end of every terminal branch so code watching
 * it knows the check has finished. Technical errors give FAILED_TO_CHECK, a refused device or
 * login gives INVALID, and a passed login gives VALID.
 */
package com.obnomex.swmh.externalAbo;

import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.swmh.R;
import com.obnomex.swmh.SWMHApp;

/**
 * Callback for the external abo verification plan.
 */
class ExternalAboCheckCallback implements C1ExternalAbo.RegisterResultListener {
    /**
     * Shared state that every branch writes. It is also passed to each static C1ExternalAbo step
     * method.
     */
    final C1ExternalAbo externalAbo;

    ExternalAboCheckCallback(C1ExternalAbo externalAbo) {
        this.externalAbo = externalAbo;
    }

    /**
     * Error path of the step this callback was handed to. It marks the check finished as
     * FAILED_TO_CHECK and leaves mLastCheckErrorMessage unchanged.
     */
    @Override
    public void onRegisterFailed() {
        externalAbo.mCheckDone.set(true);
        externalAbo.mCheckStatus = ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
    }

    /**
     * Entry point of the chain: true starts the device-status step, and false ends the check at
     * once.
     */
    @Override
    public void onRegisterResult(boolean success) {
        if (success) {
            // Device status gates the rest. True continues to the token refresh, and false ends
            // the check as INVALID with the loginInvalidInfo message.
            C1ExternalAbo.checkDeviceStatus(externalAbo, new C1ExternalAbo.RegisterResultListener() {
                @Override
                public void onRegisterFailed() {
                    externalAbo.mCheckDone.set(true);
                    externalAbo.mCheckStatus = ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
                }

                @Override
                public void onRegisterResult(boolean success) {
                    if (success) {
                        // Tokens are refreshed before any status is fetched. A false result does
                        // not stop the check; it falls back to refreshSession, after which the
                        // same remote-status, login-status and access-rights sequence runs.
                        C1ExternalAbo.refreshTokens(externalAbo, new C1ExternalAbo.RegisterResultListener() {
                            @Override
                            public void onRegisterFailed() {
                                externalAbo.mCheckDone.set(true);
                                externalAbo.mCheckStatus = ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
                            }

                            @Override
                            public void onRegisterResult(boolean success) {
                                if (success) {
                                    // The remote status result is not used to branch: true and
                                    // false both move on to fetchLoginStatus. Only its error path
                                    // stops the check.
                                    C1ExternalAbo.fetchRemoteStatus(externalAbo, new C1ExternalAbo.RegisterResultListener() {
                                        @Override
                                        public void onRegisterFailed() {
                                            externalAbo.mCheckDone.set(true);
                                            externalAbo.mCheckStatus = ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
                                        }

                                        @Override
                                        public void onRegisterResult(boolean success) {
                                            // Login status decides the verdict. True goes on to
                                            // fetch access rights, and false ends the check as
                                            // INVALID.
                                            C1ExternalAbo.fetchLoginStatus(externalAbo, new C1ExternalAbo.RegisterResultListener() {
                                                @Override
                                                public void onRegisterFailed() {
                                                    externalAbo.mCheckDone.set(true);
                                                    externalAbo.mCheckStatus = ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
                                                }

                                                @Override
                                                public void onRegisterResult(boolean success) {
                                                    if (success) {
                                                        // everything is OK
                                                        C1ExternalAbo.fetchAccessRights(externalAbo, new C1ExternalAbo.AccessResultListener() {
                                                            @Override
                                                            public void onAccessFetched(boolean fullAccess, boolean sundayAccess, boolean weekendAccess) {
                                                                // The flags are stored on the shared object first,
                                                                // because both the report task and the message
                                                                // choice below read them from there.
                                                                externalAbo.fullAccess = fullAccess;
                                                                externalAbo.sundayAccess = sundayAccess;
                                                                externalAbo.weekendAccess = weekendAccess;

                                                                // The flags are passed to ReportStatusTask in the
                                                                // order full, Sunday, weekend.
                                                                externalAbo.new ReportStatusTask().execute(new Boolean[]{externalAbo.fullAccess, externalAbo.sundayAccess, externalAbo.weekendAccess});

                                                                // Any one flag selects the with-abo message. For
                                                                // example, full=false, sunday=true, weekend=false
                                                                // picks loginValidWithAbo, while all three false
                                                                // picks loginValidWithoutAbo. Both cases end as
                                                                // VALID, so a login without access rights still
                                                                // counts as valid.
                                                                externalAbo.mLastCheckErrorMessage = SWMHApp.get().getString(externalAbo.fullAccess || externalAbo.sundayAccess || externalAbo.weekendAccess ? R.string.loginValidWithAbo : R.string.loginValidWithoutAbo);
                                                                externalAbo.mCheckStatus = ExternalAbo.EXT_ABO_STATUS.VALID;
                                                                // mCheckDone is raised only after the status and
                                                                // message have been written.
                                                                externalAbo.mCheckDone.set(true);
                                                            }
                                                        });
                                                    } else {
                                                        // Refused login: the message and INVALID status are
                                                        // written before mCheckDone is raised.
                                                        externalAbo.mLastCheckErrorMessage = SWMHApp.get().getString(R.string.loginInvalidInfo);
                                                        externalAbo.mCheckStatus = ExternalAbo.EXT_ABO_STATUS.INVALID;
                                                        externalAbo.mCheckDone.set(true);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    // Fallback when refreshTokens returns false. Whatever result
                                    // refreshSession reports, the check continues with
                                    // fetchRemoteStatus, and only its error path stops the check.
                                    C1ExternalAbo.refreshSession(externalAbo, new C1ExternalAbo.RegisterResultListener() {
                                        @Override
                                        public void onRegisterFailed() {
                                            externalAbo.mCheckDone.set(true);
                                            externalAbo.mCheckStatus = ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
                                        }

                                        @Override
                                        public void onRegisterResult(boolean success) {
                                            // From here the steps repeat the token-refresh branch
                                            // above with the same outcomes. The two copies must be
                                            // kept in step when either one is edited.
                                            C1ExternalAbo.fetchRemoteStatus(externalAbo, new C1ExternalAbo.RegisterResultListener() {
                                                @Override
                                                public void onRegisterFailed() {
                                                    externalAbo.mCheckDone.set(true);
                                                    externalAbo.mCheckStatus = ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
                                                }

                                                @Override
                                                public void onRegisterResult(boolean success) {
                                                    C1ExternalAbo.fetchLoginStatus(externalAbo, new C1ExternalAbo.RegisterResultListener() {
                                                        @Override
                                                        public void onRegisterFailed() {
                                                            externalAbo.mCheckDone.set(true);
                                                            externalAbo.mCheckStatus = ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
                                                        }

                                                        @Override
                                                        public void onRegisterResult(boolean success) {
                                                            if (success) {
                                                                // everything is OK
                                                                C1ExternalAbo.fetchAccessRights(externalAbo, new C1ExternalAbo.AccessResultListener() {
                                                                    @Override
                                                                    public void onAccessFetched(boolean fullAccess, boolean sundayAccess, boolean weekendAccess) {
                                                                        externalAbo.fullAccess = fullAccess;
                                                                        externalAbo.sundayAccess = sundayAccess;
                                                                        externalAbo.weekendAccess = weekendAccess;

                                                                        externalAbo.new ReportStatusTask().execute(new Boolean[]{externalAbo.fullAccess, externalAbo.sundayAccess, externalAbo.weekendAccess});

                                                                        externalAbo.mLastCheckErrorMessage = SWMHApp.get().getString(externalAbo.fullAccess || externalAbo.sundayAccess || externalAbo.weekendAccess ? R.string.loginValidWithAbo : R.string.loginValidWithoutAbo);
                                                                        externalAbo.mCheckStatus = ExternalAbo.EXT_ABO_STATUS.VALID;
                                                                        externalAbo.mCheckDone.set(true);
                                                                    }
                                                                });
                                                            } else {
                                                                // Same INVALID outcome as when login status is false
                                                                // in the other branch.
                                                                externalAbo.mLastCheckErrorMessage = SWMHApp.get().getString(R.string.loginInvalidInfo);
                                                                externalAbo.mCheckStatus = ExternalAbo.EXT_ABO_STATUS.INVALID;
                                                                externalAbo.mCheckDone.set(true);
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // A false device status ends the check as INVALID before any token refresh
                        // or status fetch.
                        externalAbo.mLastCheckErrorMessage = SWMHApp.get().getString(R.string.loginInvalidInfo);
                        externalAbo.mCheckStatus = ExternalAbo.EXT_ABO_STATUS.INVALID;
                        externalAbo.mCheckDone.set(true);
                    }
                }
            });
        } else {
            // A false result from the preceding step is treated as a technical failure,
            // FAILED_TO_CHECK rather than INVALID, and the previous message is kept.
            externalAbo.mCheckDone.set(true);
            externalAbo.mCheckStatus = ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
        }
    }
}
