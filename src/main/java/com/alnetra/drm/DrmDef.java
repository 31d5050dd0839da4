package com.alnetra.drm;

public class DrmDef
{
	static final int KSerialNumberPartLength = 8;
    static final int KSerialNumberLength = 2 * KSerialNumberPartLength + 1;
    static final int KSerialNumberSeparatorPos = KSerialNumberPartLength;
    static final char KSerialNumberSeparator = '-';
    static final int KProductId = 0x01;
    static final int KPlatformId = 0x02;
    static final int KTrialPeriod = 14;
    
    private DrmDef(){}
}
