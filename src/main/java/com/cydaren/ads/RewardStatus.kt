package com.cydaren.ads

/**
 * State of a rewarded-video reward: none stored, still running, or run out.
 */
enum class RewardStatus {
    NONE,
    REWARDED,
    EXPIRED
}
