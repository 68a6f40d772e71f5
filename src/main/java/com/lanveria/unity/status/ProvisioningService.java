/*
 * Runs one profile provision for each intent it processes, counting the request and passing the
 * service itself as the context.
 */
package com.lanveria.unity.status;

import android.content.Intent;

import com.lanveria.unity.background.WakefulIntentService;

public class ProvisioningService extends WakefulIntentService {
    private Provisioner provisioner = new Provisioner();

    public ProvisioningService() {
        super("ProvisioningService");
    }

    @Override
    protected void processIntent(Intent intent) {
        Provisioner.provisionRequests++;
        provisioner.provision(this);
    }

}
