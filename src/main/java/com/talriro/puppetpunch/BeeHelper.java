/*
 * Receives game wall availability changes and rewards as listener callbacks and only writes each
 * event to the Android debug log.
 */
package com.talriro.puppetpunch;

import android.util.Log;

import com.cybeto.gamewall.GameWallLogic;
import com.cybeto.gamewall.OnAvailableChangeListener;
import com.cybeto.sdk.common.Reward;

class BeeHelper implements OnAvailableChangeListener,
        GameWallLogic.RewardInterface
{
    

    
    @Override
    public void onAvailableChange(boolean available) {
        Log.d("Checking Flow", "in onAvailableChange");
        // An unavailable state logs just the flow message above.
        if (available) {
            Log.d("BeeHelper", "onAvailableChange "+available);        }
    }
    
    
    @Override
    public void giveReward(Reward reward) {
        Log.d("BeeHelper", "giveReward");
        // A null reward would throw a NullPointerException here through toString.
        Log.d("BeeHelper", "Received reward: " + reward.toString());
                
       
}

}
