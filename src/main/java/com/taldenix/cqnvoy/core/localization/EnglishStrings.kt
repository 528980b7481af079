/*
 * Supplies the English text for every label, placeholder, hint, dialog and status message that the
 * Strings contract declares, as one singleton whose properties are fixed string literals. Screens
 * read these values through the Strings type, so another language can be supplied by a second
 * object with the same property names. Each value is a plain constant with no formatting
 * placeholders. Where a label has to be joined to a number or a name, the spacing or punctuation
 * for that join is written into the literal itself. Several texts carry the same content under
 * different property names, and each copy has to be edited on its own.
 */
package com.taldenix.cqnvoy.core.localization

/**
 * Because this is a Kotlin object, there is only one instance, reached by its name. Its values are
 * set once, on first access, and never change afterwards.
 */
object EnglishStrings : Strings {
    /**
     * The brand is written in capitals here but as "Cqnvoy" inside sentences further down, so a
     * brand change has to cover both spellings.
     */
    override val appName = "CQNVOY"
    override val welcomeBack = "WELCOME BACK"
    override val loginSubtitle = "Enter your credentials or passkey to continue"
    override val emailOrUsername = "Username or Email"
    override val password = "Password"
    override val confirmPassword = "Confirm Password"
    /**
     * Action labels such as this one are stored already in capitals, so the displayed casing comes
     * from the literal itself.
     */
    override val login = "SIGN IN"
    override val register = "CREATE ACCOUNT"
    override val passkeySignIn = "SIGN IN WITH PASSKEY"
    override val orDivider = "OR"
    /**
     * The question and the action are kept in one string, so a translation can reorder them
     * without any code changes.
     */
    override val noAccount = "Need an account? Register"
    override val haveAccount = "Already have an account? Sign in"
    
    // Registration steps
    override val step = "STEP"
    override val next = "NEXT"
    override val back = "BACK"
    /**
     * This value is "START" even though the property is named finish. finishAction further down
     * holds "Finish." instead, so the two are separate texts.
     */
    override val finish = "START"
    override val firstName = "First Name"
    override val lastName = "Last Name"
    override val fullName = "Full Name"
    override val username = "Username"
    override val phoneNumber = "Phone Number"
    override val email = "Email"
    
    // Convoy section
    override val convoyHub = "CQNVOY HUB"
    override val createConvoy = "CREATE CQNVOY"
    override val joinConvoy = "JOIN CQNVOY"
    override val createSubtitle = "Lead a new convoy and invite your group"
    /**
     * The 12 characters are the letters and digits of CQNV-XXXX-XXXX, which is three groups of 4.
     * With the two hyphens included, the full code is 14 characters long.
     */
    override val joinSubtitle = "Enter a 12-character code to link up"
    override val convoyName = "Convoy Name"
    override val maxParticipants = "Max Participants"
    override val endLocationOptional = "Auto-End Destination (Optional)"
    /**
     * The pattern here matches codeFormatHelp and invalidFormatCode, so a change to the code
     * format means editing all three strings.
     */
    override val enterCode = "CQNV-XXXX-XXXX"
    override val enter12CharCode = "Enter 12-letter Convoy Code"
    override val joinAction = "JOIN"
    override val createAction = "LAUNCH CONVOY"
    override val codeFormatHelp = "Format: CQNV-XXXX-XXXX"
    /**
     * The leading space is part of the value, so a count placed in front of it reads "5 members"
     * with no extra separator.
     */
    override val membersCountSuffix = " members"
    override val searchDestinationPlaceholder = "Search destination, city or viewpoint..."
    override val nfcTapActiveTitle = "NFC Tap-to-Join Active"
    override val nfcTapActiveDesc =
        "Bump against the leader's phone to join without typing"
    override val pasteCodeAction = "Paste Code"
    override val joiningConvoy = "Joining Cqnvoy..."
    override val convoyNotFound = "Convoy not found. Please check the code."
    
    /**
     * These five travel-mode labels are single short words, which keeps them the same width as one
     * another.
     */
    override val travelModeCar = "Car"
    override val travelModeMoto = "Moto"
    override val travelModeBike = "Bike"
    override val travelModeRun = "Run"
    override val travelModeWalk = "Walk"

    // Navigation bar
    override val tabMap = "Map"
    override val tabPeople = "People"
    override val tabChat = "Chat"
    override val tabSettings = "Settings"

    // Tracking screen
    override val activeTracking = "Live Convoy Active"
    override val liveRoute = "Destination Route"
    override val membersCount = "Members"
    override val leader = "LEADER"
    override val member = "MEMBER"
    override val you = "YOU"
    override val statusMoving = "Moving"
    override val statusStopped = "Stopped"
    override val arrivalNotice = "All members have arrived!"
    override val destinationReached = "Convoy successfully completed"
    override val endConvoy = "END CONVOY"
    override val leaveConvoy = "LEAVE CONVOY"
    override val modePrefix = "Mode"
    override val bubbleAction = "BUBBLE"
    override val inviteAction = "INVITE"
    override val friendStatus = "Friend"
    override val addFriendAction = "Add"
    override val convoySplitDetected = "CONVOY SPLIT DETECTED"
    override val formationIntact = "FORMATION INTACT"
    override val maxSpread = "MAX SPREAD"
    override val locateAction = "Locate"
    override val dropPinAction = "Drop Pin at My Location"
    override val pinSelectedPlace = "Pin at Selected Place"
    override val activeWaypointsTitle = "ACTIVE CONVOY WAYPOINTS"
    override val broadcastRoute = "BROADCAST ROUTE"
    override val setRouteAction = "Set Route"
    override val turnByTurnDirections = "TURN-BY-TURN DIRECTIONS"
    override val focusAction = "Focus"
    override val maneuversTitle = "MANEUVERS"
    override val contactsOnCqnvoy = "Contacts on Cqnvoy"
    override val syncContacts = "Sync Contacts"
    override val contactsPermissionDesc = "Allow contacts access to discover friends who are already using Cqnvoy."
    override val allowAccess = "Allow Access"
    override val noContactsFound = "No contacts found on Cqnvoy yet"
    override val inContactsLabel = "In Contacts"
    override val systemCheckTitle = "SYSTEM & PERMISSIONS CHECK"
    override val systemCheckDesc = "Cqnvoy needs background location, notifications, and unrestricted battery access to keep your convoy live while your phone is locked."
    override val locationPermissionTitle = "Precise & Background Location"
    override val locationPermissionDesc = "Enables real-time positioning and squad radar for all convoy members."
    override val notificationPermissionTitle = "Convoy Alerts & Notifications"
    override val notificationPermissionDesc = "Receive immediate alerts for squad splits, route broadcast, and SOS signals."
    override val batteryOptPermissionTitle = "Unrestricted Battery Usage"
    override val batteryOptPermissionDesc = "Prevents Android from stopping your live telemetry transmission when the screen turns off."
    override val grantAction = "Grant"
    override val openSettingsAction = "Open Settings"
    override val continueAnywayAction = "Continue Anyway"
    override val allOptimalTitle = "All systems optimal"
    override val tripArchiveTitle = "TRIP ARCHIVE"
    override val memoryArchiveTitle = "Memory Archive"
    /**
     * The text starts in lower case with no number, so it reads as the end of a phrase that
     * follows a count, as in "12 recorded sessions".
     */
    override val tripArchiveDesc = "recorded sessions • Search and replay any past adventure"
    override val searchTripPlaceholder = "Search by convoy name, mode, date..."
    override val allModesFilter = "All Modes"
    override val noTripsFound = "No recorded trips match your search"
    override val convoySession = "Convoy Session"
    override val deleteTripAction = "Delete Trip"
    override val metricDistance = "DISTANCE"
    override val metricAvgPace = "AVG PACE"
    override val metricTopSpeed = "TOP SPEED"
    override val metricAvgSpeed = "AVG SPEED"
    override val metricBestPace = "BEST PACE"
    override val metricDuration = "DURATION"
    override val metricSquad = "SQUAD"
    override val replayAction = "REPLAY"
    override val deleteTripDialogTitle = "Delete Trip Memory?"
    override val deleteTripDialogDesc = "This trip record will be permanently deleted across all your synced devices."
    override val deleteAction = "Delete"
    override val storyAction = "STORY"
    override val recenterAction = "RE-CENTER"
    override val destinationLabel = "Destination"
    override val inConvoyLabel = "in convoy"
    override val convoyFlyover = "Convoy Flyover"
    override val expeditionEnd = "Expedition End"
    override val shareStory = "Share Story"
    override val closeAction = "Close"
    /**
     * The label says "Walk" although the property name says trip, so the visible text and the name
     * differ.
     */
    override val addTestTripAction = "Add Test Walk"
    override val inviteToConvoyTitle = "INVITE TO CONVOY"
    override val joinCodeLabel = "JOIN CODE"
    override val codeCopiedNotice = "Code copied to clipboard!"
    override val nfcTapReadyTitle = "NFC Tap-to-Join Ready"
    override val nfcTapReadyDesc = "Bump the back of your phone with a friend's phone"
    override val shareInviteLink = "Share Invite Link"
    override val subscriptionsTitle = "SUBSCRIPTIONS"
    override val currentPlanPrefix = "Current plan"
    override val activatePlanAction = "Activate"
    override val currentPlanBadge = "Current Plan"
    override val popularPlan = "POPULAR"

    // Phone Auth Step Descriptions
    override val phoneStepDescription = "Enter your phone number"
    override val usernameStepDescription = "Choose your username"
    override val nameStepDescription = "What's your name?"
    override val emailStepDescription = "What's your email?"
    override val passwordStepDescription = "Set your password"
    /**
     * Like finishAction, createConvoyAction and joinConvoyAction, this label ends with a full stop
     * that is part of the stored text.
     */
    override val continueAction = "Continue."
    override val finishAction = "Finish."
    override val sendingCode = "Sending code..."
    override val verifying = "Verifying..."
    override val creatingAccount = "Creating Account..."
    /**
     * This is only the message text. Nothing in this object compares the two passwords.
     */
    override val passwordsDoNotMatch = "Passwords do not match"
    override val enterUsernamePlaceholder = "Enter username"
    override val enterNamePlaceholder = "Enter your name"
    override val enterPasswordPlaceholder = "Enter password"
    override val repeatPasswordPlaceholder = "Repeat password"

    override val verifiedBadgeTitle = "Verified"
    override val verifiedBadgeDesc = "This user has verified their identity."
    override val creatorBadgeTitle = "Creator"
    override val creatorBadgeDesc = "This is an official creator of Cqnvoy."
    override val proBadgeTitle = "Pro"
    override val proBadgeDesc = "This user has an active Pro subscription."
    override val convoyLeaderBadgeTitle = "Convoy Leader"
    override val convoyLeaderBadgeDesc = "This driver is leading the convoy navigation."
    override val gotItAction = "Got it"

    // About Us Screen
    override val aboutCqnvoyTitle = "ABOUT CQNVOY"
    override val aboutSubtitle = "App Details & Core Team"
    override val transparencyTitle = "TRANSPARENCY"
    override val openSourceLibrariesTitle = "Open-source libraries"
    override val openSourceLibrariesDesc = "Browse bundled third-party projects and inspect their license notices."
    override val contributorsTitle = "CONTRIBUTORS"
    override val buildDiagnosticsTitle = "BUILD DIAGNOSTICS & HOST"


    // Chat
    override val typeMessage = "Send convoy message..."
    override val send = "Send"
    override val sendPhoto = "Attach Photo"
    override val photoNotice = "Photos are stored ephemerally and deleted when convoy ends"
    
    // Settings
    override val settingsTitle = "SETTINGS"
    override val language = "Language"
    override val selectLanguage = "Choose Language"
    override val highAccuracyGps = "High Accuracy GPS"
    /**
     * This value is word for word the same as continuousGpsDesc. Editing one leaves the other
     * unchanged.
     */
    override val highAccuracyDesc = "Continuous 1Hz GPS polling for pinpoint member positioning"
    override val convoyCodeTitle = "Convoy Code"
    override val copyCode = "Copy Code"
    override val copied = "Copied to clipboard"
    override val profile = "User Profile"
    override val logout = "Log Out"

    override val accountCenter = "ACCOUNT CENTER"
    override val premiumTitle = "Premium"
    override val editProfile = "Edit Profile"
    override val identityVerification = "Identity Verification"
    override val identityVerified = "Identity Verified"
    override val appSettingsTitle = "App Settings"
    override val aboutUsTitle = "About Us"
    override val endConvoySession = "End Cqnvoy Session"
    /**
     * This uses the mixed-case brand, while leaveConvoy above is "LEAVE CONVOY". They are two
     * separate values even though their wording is close.
     */
    override val leaveConvoyAction = "Leave Cqnvoy"
    override val endConvoyDialogTitle = "End Cqnvoy for All?"
    /**
     * The text says that ending the session closes the convoy for all participants. That differs
     * from the leave strings, which refer only to the current user.
     */
    override val endConvoyDialogDesc = "As the convoy leader, ending the session will immediately disconnect and close the convoy for all participants."
    override val endSessionConfirm = "End Session"
    override val cancelAction = "Cancel"
    override val saveAction = "Save"
    override val navigationGps = "Navigation & GPS"
    override val continuousGpsDesc = "Continuous 1Hz GPS polling for pinpoint member positioning"
    override val batteryOptimizationWhitelist = "Battery Optimization Whitelist"
    override val batteryOptimizationDesc = "Prevent Samsung One UI from killing GPS in background"
    override val notificationsAlerts = "Notifications"
    override val allowPushNotifications = "Allow Notifications"
    override val enabledStatus = "Enabled"
    override val mutedStatus = "Muted completely"
    override val chatMessagesAlerts = "Chat Messages"
    override val chatMessagesAlertsDesc = "Heads-up alert when new convoy message arrives"
    override val convoyAlertsTitle = "Convoy Activity"
    override val convoyAlertsDesc = "When members join, leave or arrive at destination"
    override val joinRequestAlertsTitle = "Join Requests"
    override val joinRequestAlertsDesc = "When friends request to join your active convoy"
    override val displayOledProtection = "Display & OLED Protection"
    override val oledBurnInTitle = "OLED Burn-in Protection"
    /**
     * The five-minute interval here is plain prose. Nothing in this object sets that timing, so if
     * the interval changes, this text has to change with it.
     */
    override val oledBurnInDesc = "Micro-pixel shifting every 5 mins during long cruises"
    override val infoSectionTitle = "Information"
    override val appVersionLabel = "App Version"
    override val mapEngineLabel = "Map Engine"

    /**
     * The trailing comma is part of the value, so a name placed after it reads as a greeting, such
     * as "Welcome, Sam".
     */
    override val welcome = "Welcome,"
    override val createConvoyAction = "Create a Cqnvoy."
    override val joinConvoyAction = "Join a Cqnvoy."
    override val tripMemoryArchive = "Trip Memory Archive"
    override val lastConvoyTelemetry = "Last Convoy Telemetry Replay"
    override val enterConvoyInfoTitle = "How joining works"
    override val enterConvoyInfo1 = "Ask the convoy leader for the code or tap their phone with NFC."
    override val enterConvoyInfo2 = "The leader approves your request before you enter the convoy."
    /**
     * This repeats the CQNV-XXXX-XXXX pattern a third time, alongside enterCode and
     * codeFormatHelp.
     */
    override val invalidFormatCode = "Invalid code format. Use CQNV-XXXX-XXXX."
}
