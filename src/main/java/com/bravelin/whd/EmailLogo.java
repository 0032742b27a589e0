package com.bravelin.whd;

/**
 * The logo image used in e-mail. It has the same shape as CustomLogo, and Preference hands it out
 * as one.
 */
public class EmailLogo extends CustomLogo {
}
