/*
 * A holder with no checks: any int is stored as given, and both fields read 0 until set, which is
 * not one of the listed age values.
 */
package com.ixmevia.sdk;

// Anti-addiction answer: age (1 under 18, 18 adult) and whether the player is real-name registered (1) or not (0).
public class SodaAntiParams {
    private int age;
    private int isRealName;

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getIsRealName() {
        return isRealName;
    }

    public void setIsRealName(int isRealName) {
        this.isRealName = isRealName;
    }
}
