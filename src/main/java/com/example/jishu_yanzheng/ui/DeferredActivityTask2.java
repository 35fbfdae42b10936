/*
 * Packs the arguments of one of three deferred jobs, for the main pet shelf, custom pet detail
 * loading or gallery replay assets, and replays them on run(). Each constructor fixes the mode and
 * fills the shared Object fields with its own types, and run() casts them back by mode. The
 * arguments reach the handler in the same order the constructor received them.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

import host.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

// The Object fields hold different types depending on which constructor set the mode.
public final class DeferredActivityTask2 implements Runnable {
  /**
   * The sequence in modes 0 and 2, and the load generation in mode 1.
   */
  public final long sequence;

  public final int mode;

  /**
   * A PetRecord in mode 2, and a File in modes 0 and 1, where mode 1 uses it as the directory.
   */
  public final Object file;

  /**
   * A HashMap of states in mode 2, a PetRecord in mode 1, and the AtomicBoolean cancel flag in
   * mode 0.
   */
  public final Object state;

  /**
   * The pets ArrayList in mode 2, a UserSessionManager in mode 1, and the cache directory File in
   * mode 0.
   */
  public final Object settings;

  public final BaseActivity activity;

  /**
   * An ArrayList in mode 2, a List in mode 1, and the download Subscription in mode 0.
   */
  public final Object list;

  public final String name;

  /**
   * Handed on as the visibility mask in all three modes.
   */
  public final long value;

  /**
   * Shelf rendering job for MainActivity. This sets mode 2.
   */
  public DeferredActivityTask2(MainActivity activity, PetRecord config, long sequence,
      ArrayList pets, HashMap states, ArrayList list, String name,
      long value) {

    this.mode = 2;

    this.activity = activity;
    this.file = config;

    this.sequence = sequence;
    this.settings = pets;
    this.state = states;
    this.list = list;
    this.name = name;
    this.value = value;
  }

  /**
   * Gallery replay job. This sets mode 0.
   */
  public DeferredActivityTask2(GalleryPetDetailActivity activity, File file, String name,
      File settings, long sequence, AtomicBoolean state,
      GalleryResourceStore.Subscription list, long value) {

    this.mode = 0;

    this.activity = activity;
    this.file = file;
    this.name = name;
    this.settings = settings;

    this.sequence = sequence;
    this.state = state;
    this.list = list;
    this.value = value;
  }

  /**
   * Custom pet detail load. This sets mode 1.
   */
  public DeferredActivityTask2(CustomPetDetailActivity activity, long sequence, File file,
      long value, UserSessionManager settings, PetRecord state, String name,
      List list) {

    this.mode = 1;

    this.activity = activity;
    this.sequence = sequence;
    this.file = file;
    this.value = value;
    this.settings = settings;
    this.state = state;
    this.name = name;
    this.list = list;
  }

  @Override
  public final void run() {
    // Mode 2 is tested first, then mode 1. Anything else falls through to the gallery path, which
    // only the mode-0 constructor produces.
    if (mode == 2) {
      MainActivity activity = (MainActivity) this.activity;
      PetRecord config = (PetRecord) this.file;
      long sequence = this.sequence;

      ArrayList pets = (ArrayList) this.settings;
      HashMap states = (HashMap) this.state;
      ArrayList list = (ArrayList) this.list;
      String name = this.name;
      long visibilityMask = this.value;
      MainActivity.renderPetSelectorShelfBridge(activity, config, sequence, pets, states, list, name,
          visibilityMask);
      return;
    }
    if (mode == 1) {
      CustomPetDetailActivity activity = (CustomPetDetailActivity) this.activity;
      long generation = this.sequence;
      File directory = (File) this.file;
      long visibilityMask = this.value;
      UserSessionManager settings = (UserSessionManager) this.settings;
      PetRecord config = (PetRecord) this.state;
      String name = this.name;
      List list = (List) this.list;
      CustomPetDetailActivity.runDetailLoad(activity, generation, directory, visibilityMask, settings, config, name,
          list);
      return;
    }
    // Reached only for mode 0, so each cast here matches the gallery constructor's parameter
    // types.
    GalleryPetDetailActivity activity = (GalleryPetDetailActivity) this.activity;
    File file = (File) this.file;
    String fileName = this.name;
    File cacheDirectory = (File) this.settings;
    long sequence = this.sequence;
    AtomicBoolean cancelFlag = (AtomicBoolean) this.state;
    GalleryResourceStore.Subscription downloadSubscription = (GalleryResourceStore.Subscription) this.list;
    long visibilityMask = this.value;
    GalleryPetDetailActivity.runLegacyReplayAsset(activity, file, fileName, cacheDirectory, sequence, cancelFlag,
        downloadSubscription, visibilityMask);
  }
}
