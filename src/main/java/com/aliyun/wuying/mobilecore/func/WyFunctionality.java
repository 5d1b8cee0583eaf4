/*
 * Subclasses describe a session mode by overriding languageType, orientationType, getResourceType
 * and supportsFullscreen, and the defaults describe a desktop with system language, automatic
 * orientation and no fullscreen. Every final predicate and scope getter derives from
 * getResourceType, so overriding it alone changes all of them. The feature flags are public
 * mutable fields read by plain getters; all start enabled except keyboardRestricted and
 * inputRestricted.
 */
package com.aliyun.wuying.mobilecore.func;

import app.session.mode.ModeState;

/**
 * Base of the session modes (desktop, app, desktop group, game). A mode reports its resource type,
 * language and orientation; the predicates below follow the resource type.
 */
public class WyFunctionality {
    /**
     * Each value is matched by exactly one group of final predicates below; if an override returns
     * null, every predicate is false.
     */
    public enum WyResourceType {
        WyCloudDesktop,
        WyCloudDesktopGroup,
        WyCloudApp,
        WyCloudGame
    }

    public enum LanguageType {
        SYSTEM,
        ENGLISH,
        CHINESE
    }

    public enum OrientationType {
        AUTO,
        LANDSCAPE
    }

    public ModeState b;

    /**
     * Plain public fields: callers may write them directly, and the getters below always return
     * the latest write.
     */
    public boolean controlManagerEnabled = true;
    public boolean touchModeEnabled = true;
    public boolean virtualKeyboardEnabled = true;
    public boolean shortcutKeyEnabled = true;
    public boolean gestureGuideEnabled = true;
    public boolean peripheralEnabled = true;
    public boolean localInputMethodEnabled = true;
    public boolean localInputMethodSupported = true;
    public boolean keyboardRestricted = false;
    public boolean inputRestricted = false;
    public boolean displaySettingEnabled = true;
    public boolean assistantEnabled = true;
    public boolean pictureSettingEnabled = true;
    public boolean controlSettingEnabled = true;
    public boolean keyboardSettings = true;

    public LanguageType languageType() {
        return LanguageType.SYSTEM;
    }

    public OrientationType orientationType() {
        return OrientationType.AUTO;
    }

    public WyResourceType getResourceType() {
        return WyResourceType.WyCloudDesktop;
    }

    public boolean supportsFullscreen() {
        return false;
    }

    public boolean t() {
        return true;
    }

    /**
     * Final, so callers always get languageType(); a subclass changes the answer by overriding
     * that hook.
     */
    public final LanguageType getLanguageType() {
        return languageType();
    }

    /**
     * The settings, user and launch scopes all equal the resource type, so two modes of the same
     * type share them.
     */
    public final WyResourceType getSettingsScope() {
        return getResourceType();
    }

    public final WyResourceType getUserScope() {
        return getResourceType();
    }

    public final WyResourceType getLaunchKey() {
        return getResourceType();
    }

    /**
     * These five are one test: a WyCloudDesktop mode answers true to all of them and false to
     * every other group.
     */
    public final boolean isDesktop() {
        return getResourceType() == WyResourceType.WyCloudDesktop;
    }

    public final boolean isDesktopMode() {
        return isDesktop();
    }

    public final boolean isDesktopOne() {
        return isDesktop();
    }

    public final boolean isCloudDesktop() {
        return isDesktop();
    }

    public final boolean isCloudComputer() {
        return isDesktop();
    }

    /**
     * True only for WyCloudDesktopGroup, and its four aliases below give the same answer.
     */
    public final boolean isMultiDesktop() {
        return getResourceType() == WyResourceType.WyCloudDesktopGroup;
    }

    public final boolean isCloudPhoneMode() {
        return isMultiDesktop();
    }

    public final boolean isDesktopGroup() {
        return isMultiDesktop();
    }

    public final boolean isDesktopVariant() {
        return isMultiDesktop();
    }

    public final boolean isCloudComputerPool() {
        return isMultiDesktop();
    }

    /**
     * True only for WyCloudApp; a WyCloudGame mode answers false here and true to isAppMultiple.
     */
    public final boolean isAppOnly() {
        return getResourceType() == WyResourceType.WyCloudApp;
    }

    public final boolean isAppMode() {
        return isAppOnly();
    }

    public final boolean isAppOne() {
        return isAppOnly();
    }

    public final boolean isCloudApp() {
        return isAppOnly();
    }

    /**
     * True only for WyCloudGame: a game mode is isRemoteAppMode but not isAppMode.
     */
    public final boolean isAppMultiple() {
        return getResourceType() == WyResourceType.WyCloudGame;
    }

    public final boolean isRemoteAppMode() {
        return isAppMultiple();
    }

    public final boolean isAppGroup() {
        return isAppMultiple();
    }

    public final boolean isAppVariant() {
        return isAppMultiple();
    }

    public final boolean isCloudAppPool() {
        return isAppMultiple();
    }

    /**
     * The getters ignore the resource type: a WyCloudApp mode still reports touch mode enabled
     * unless the field was set false.
     */
    public boolean isControlManagerEnabled() {
        return controlManagerEnabled;
    }

    public boolean isTouchModeEnabled() {
        return touchModeEnabled;
    }

    public boolean isVirtualKeyboardEnabled() {
        return virtualKeyboardEnabled;
    }

    public boolean isShortcutKeyEnabled() {
        return shortcutKeyEnabled;
    }

    public boolean isGestureGuideEnabled() {
        return gestureGuideEnabled;
    }

    public boolean isPeripheralEnabled() {
        return peripheralEnabled;
    }

    public boolean isLocalInputMethodEnabled() {
        return localInputMethodEnabled;
    }

    public boolean isLocalInputMethodSupported() {
        return localInputMethodSupported;
    }

    public boolean isKeyboardRestricted() {
        return keyboardRestricted;
    }

    public boolean isInputRestricted() {
        return inputRestricted;
    }

    public boolean isDisplaySettingEnabled() {
        return displaySettingEnabled;
    }

    public boolean isAssistantEnabled() {
        return assistantEnabled;
    }

    public boolean isPictureSettingEnabled() {
        return pictureSettingEnabled;
    }

    public boolean isControlSettingEnabled() {
        return controlSettingEnabled;
    }

    public boolean hasKeyboardSettings() {
        return keyboardSettings;
    }
}
