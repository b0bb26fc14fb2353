package com.sina.push.service;

import android.support.v4.app.JobIntentService;

/**
 * The JobIntentService the new push service runs on.
 */
public abstract class JobIntentServiceWitFix extends JobIntentService {
}
