/*
 * Declares a fixed set of named text values as read-only String properties and no behaviour. Any
 * class that implements the interface must supply every one of them. Each member is a val with no
 * default getter, so adding a property here makes every implementing class fail to compile until
 * it defines that property. The comment headings only group the members for reading, because
 * declaration order inside an interface has no effect.
 */
package com.taldenix.cqnvoy.core.localization

/**
 * Every member is an abstract val of non-null String type, so an implementation cannot return
 * null. It may store a constant or compute the text in a getter, and callers cannot tell which one
 * it does.
 */
interface Strings {
    val appName: String
    val welcome: String
    val welcomeBack: String
    val login: String
    val loginSubtitle: String
    val register: String
    val logout: String
    val profile: String
    val editProfile: String
    val language: String
    val you: String
    
    /**
     * Property names are the only keys. Two members with the same name would not compile, so a new
     * text needs a new name even when it belongs to an existing group.
     */
    val emailOrUsername: String
    val username: String
    val email: String
    val password: String
    val confirmPassword: String
    val passwordsDoNotMatch: String
    val firstName: String
    val lastName: String
    val phoneNumber: String
    
    val notificationsAlerts: String
    val displayOledProtection: String
    val saveAction: String
    
    // Auth Flow Screen Strings
    val closeAction: String
    val nameStepDescription: String
    val fullName: String
    val enterNamePlaceholder: String
    val usernameStepDescription: String
    val enterUsernamePlaceholder: String
    val emailStepDescription: String
    val phoneStepDescription: String
    val passwordStepDescription: String
    val enterPasswordPlaceholder: String
    val repeatPasswordPlaceholder: String
    val next: String
    val sendPhoto: String
    val orDivider: String
    val passkeySignIn: String
    val noAccount: String
    val haveAccount: String
    val createAction: String
    val creatingAccount: String
    val sendingCode: String
    /**
     * The number appears only in the property name. Nothing in this interface links the text to a
     * code length, so the text is not checked against any length rule applied elsewhere.
     */
    val enter12CharCode: String
    val pasteCodeAction: String
    val verifying: String
    val identityVerification: String
    val identityVerified: String
    val continueAction: String
    val codeCopiedNotice: String
    val copyCode: String
    val codeFormatHelp: String
    val convoyCodeTitle: String

    // Convoy Flow Screen Strings
    val tabSettings: String
    val tabChat: String
    val tabMap: String
    val tabPeople: String
    val inContactsLabel: String
    val inConvoyLabel: String
    val allOptimalTitle: String
    val destinationLabel: String
    val searchDestinationPlaceholder: String
    val setRouteAction: String
    val createConvoy: String
    val convoyName: String
    val joinConvoy: String
    val enterCode: String
    val joinSubtitle: String
    val joinConvoyAction: String
    val createSubtitle: String
    val createConvoyAction: String
    val endLocationOptional: String
    val typeMessage: String

    // Settings & Navigation Strings
    val settingsTitle: String
    val accountCenter: String

    val transparencyTitle: String
    val maxSpread: String
    val formationIntact: String
    val convoySplitDetected: String
    val continuousGpsDesc: String
    val arrivalNotice: String
    val highAccuracyDesc: String
    val oledBurnInTitle: String
    val oledBurnInDesc: String
    val appVersionLabel: String
    val systemCheckTitle: String
    val systemCheckDesc: String

    val premiumTitle: String
    val popularPlan: String
    /**
     * Prefix and suffix values take no parameter. Joining them with a plan name, a mode name or a
     * count is left to the code that reads them.
     */
    val currentPlanPrefix: String
    val activatePlanAction: String
    val currentPlanBadge: String
    val subscriptionsTitle: String

    // Shared & Action Keys
    val cancelAction: String
    val back: String
    val send: String
    val inviteAction: String
    /**
     * finish and finishAction are separate members, so an implementation may give them different
     * texts, and changing one leaves the other as it is.
     */
    val finish: String
    val finishAction: String
    val deleteAction: String
    val replayAction: String
    val deleteTripAction: String
    val addTestTripAction: String
    val focusAction: String
    val locateAction: String
    val recenterAction: String
    val grantAction: String
    val gotItAction: String
    val bubbleAction: String

    // Home & Current Active Convoy
    val activeWaypointsTitle: String
    val activeTracking: String
    val maxParticipants: String
    val broadcastRoute: String
    val liveRoute: String
    val maneuversTitle: String
    val dropPinAction: String
    val convoyFlyover: String
    val endConvoyDialogTitle: String
    val endConvoyDialogDesc: String
    /**
     * endConvoy, endConvoySession, endSessionConfirm and the dialog title and description are all
     * independent values. Wording one of them does not update the others.
     */
    val endSessionConfirm: String

    // Convoy Creation Panel
    val modePrefix: String
    val travelModeBike: String
    val travelModeMoto: String
    val travelModeWalk: String
    val travelModeRun: String
    val travelModeCar: String

    // Saved Runs / History
    val statusMoving: String
    val statusStopped: String
    val expeditionEnd: String
    val tripMemoryArchive: String
    val memoryArchiveTitle: String
    val lastConvoyTelemetry: String
    val searchTripPlaceholder: String
    val deleteTripDialogTitle: String
    val deleteTripDialogDesc: String
    val noTripsFound: String
    val metricDistance: String
    val metricDuration: String
    val metricAvgSpeed: String
    val metricTopSpeed: String
    val metricAvgPace: String
    val metricBestPace: String
    val metricSquad: String

    val endConvoy: String
    /**
     * leaveConvoy and leaveConvoyAction are distinct properties. Each implementation has to supply
     * both.
     */
    val leaveConvoy: String
    val convoySession: String
    val shareStory: String
    val allModesFilter: String
    val leader: String
    val member: String
    val inviteToConvoyTitle: String
    val copied: String
    /**
     * No member takes arguments, so none of these texts can contain a number. A member count has
     * to be combined with membersCount or membersCountSuffix by the caller.
     */
    val membersCount: String
    val storyAction: String
    val turnByTurnDirections: String
    val mapEngineLabel: String
    val navigationGps: String
    val joinRequestAlertsTitle: String
    val joinRequestAlertsDesc: String
    val batteryOptimizationWhitelist: String
    val batteryOptimizationDesc: String
    val friendStatus: String
    val enabledStatus: String
    val mutedStatus: String
    val allowPushNotifications: String
    val destinationReached: String
    val step: String
    val photoNotice: String

    // About Screen
    val aboutCqnvoyTitle: String
    val aboutUsTitle: String
    val contributorsTitle: String
    val openSourceLibrariesTitle: String
    val openSourceLibrariesDesc: String
    val aboutSubtitle: String

    // Active Convoy Filled Card State
    val membersCountSuffix: String
    val highAccuracyGps: String
    val infoSectionTitle: String

    // General Action Wording
    val joinAction: String

    /**
     * This member sits outside the grouped sections. Its position has no effect on lookup or on
     * what implementers must provide.
     */
    val shareInviteLink: String

    // Badge Keys
    val proBadgeTitle: String
    val proBadgeDesc: String
    val verifiedBadgeTitle: String
    val verifiedBadgeDesc: String
    val creatorBadgeTitle: String
    val creatorBadgeDesc: String
    val convoyLeaderBadgeTitle: String
    val convoyLeaderBadgeDesc: String

    // NFC Tap
    val nfcTapReadyTitle: String
    val nfcTapReadyDesc: String
    val nfcTapActiveTitle: String
    val nfcTapActiveDesc: String

    // Friends & Developer Modes
    val addFriendAction: String
    val convoyHub: String

    val tripArchiveTitle: String
    val tripArchiveDesc: String
    val convoyAlertsTitle: String
    val convoyAlertsDesc: String
    val buildDiagnosticsTitle: String
    val batteryOptPermissionTitle: String
    val batteryOptPermissionDesc: String
    val allowAccess: String
    val openSettingsAction: String
    val selectLanguage: String
    
    // Permission & Onboarding Module
    val locationPermissionTitle: String
    val locationPermissionDesc: String
    val notificationPermissionTitle: String
    val notificationPermissionDesc: String
    val contactsPermissionDesc: String
    val appSettingsTitle: String
    val continueAnywayAction: String

    // Dynamic Member Statuses & Error Keys
    val leaveConvoyAction: String
    val joinCodeLabel: String
    val convoyNotFound: String

    // Joining Screen
    val joiningConvoy: String


    val chatMessagesAlerts: String
    val chatMessagesAlertsDesc: String

    val endConvoySession: String

    // Flow/Action Items
    val pinSelectedPlace: String
    val contactsOnCqnvoy: String
    val syncContacts: String
    val noContactsFound: String
    val enterConvoyInfoTitle: String
    val enterConvoyInfo1: String
    val enterConvoyInfo2: String
    val invalidFormatCode: String
}
