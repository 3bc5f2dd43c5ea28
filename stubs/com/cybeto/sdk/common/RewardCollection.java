package com.cybeto.sdk.common;

import java.util.ArrayList;

/** Stand-in for the offers SDK: the rewards that one claim hands over. */
public class RewardCollection extends ArrayList<Reward> {
}
