/*
 * Returns a newly built set of fixed package names: shared framework and system packages followed
 * by several vendor-specific ones.
 */
package com.fentedex.netmaster.utils;

import java.util.HashSet;
import java.util.Set;

public class IgnoredSysPkgs {
	public static Set<String>getMustIgnoreSysPkg(){
		// Each call builds a new set, so a caller that adds or removes entries never affects what
		// the next call returns.
		Set<String> pkgs = new HashSet<String>();
		
		//公共默认
		pkgs.add("android");
		pkgs.add("system");
		pkgs.add("com.android.phone");
		pkgs.add("com.android.smspush");
		pkgs.add("com.android.providers.media");
		pkgs.add("com.android.mms");
		pkgs.add("com.android.providers.downloads");
		pkgs.add("com.google.android.gms");
		pkgs.add("com.android.musicfx");
		pkgs.add("com.android.contacts");
		pkgs.add("com.miui.core");
		pkgs.add("com.android.providers.contacts");
		pkgs.add("com.android.incallui");
		//OEM特定
		pkgs.add("com.sec.android.app.launcher");
		pkgs.add("com.osp.app.signin");
		pkgs.add("com.sec.spp.push");
		pkgs.add("com.sec.android.provider.logsprovider");
		pkgs.add("com.lge.mrg.service");
		pkgs.add("com.lge.ia.task.informant");
		pkgs.add("com.mivamobi.locker");
		return pkgs;
	}
}
