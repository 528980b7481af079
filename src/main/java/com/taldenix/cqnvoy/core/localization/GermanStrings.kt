/*
 * Supplies German text for every label, button, hint, dialog and status message that the Strings
 * contract declares, as one Kotlin object whose properties are fixed string literals. Code typed
 * against Strings can use this object without knowing its concrete type. No property reads shared
 * state or depends on call order. Each value is set once, when the JVM first initialises the
 * object, and never changes afterwards. Capitalisation, punctuation and spacing are all stored as
 * part of each literal rather than added later.
 */
package com.taldenix.cqnvoy.core.localization

/**
 * Being an object, it has exactly one shared instance. Each member that Strings leaves abstract
 * must be overridden here or the object does not compile, so adding a key to Strings means adding
 * its German text below. Property types are inferred from the literals, so each literal has to fit
 * the type Strings declares for that key.
 */
object GermanStrings : Strings {
    /**
     * The brand is kept in capitals here, while several later literals spell it Cqnvoy. Each
     * literal appears exactly as written, because nothing in this object changes case.
     */
    override val appName = "CQNVOY"
    override val welcomeBack = "WILLKOMMEN ZURÜCK"
    override val loginSubtitle = "Geben Sie Ihre Daten oder Ihren Passkey ein"
    override val emailOrUsername = "Benutzername oder E-Mail"
    override val password = "Passwort"
    override val confirmPassword = "Passwort bestätigen"
    /**
     * Button texts such as this one are stored already upper-cased. The capitals come from the
     * literal itself, not from any conversion in this object.
     */
    override val login = "ANMELDEN"
    override val register = "KONTO ERSTELLEN"
    override val passkeySignIn = "MIT PASSKEY ANMELDEN"
    override val orDivider = "ODER"
    override val noAccount = "Noch kein Konto? Registrieren"
    override val haveAccount = "Bereits ein Konto? Anmelden"
    override val step = "SCHRITT"
    override val next = "WEITER"
    override val back = "ZURÜCK"
    /**
     * The finish key reads START, while finishAction further down reads Fertig. The two keys carry
     * different text, so swapping one for the other changes the wording shown.
     */
    override val finish = "START"
    override val firstName = "Vorname"
    override val lastName = "Nachname"
    override val fullName = "Vollständiger Name"
    override val username = "Benutzername"
    override val phoneNumber = "Telefonnummer"
    override val email = "E-Mail"
    override val convoyHub = "CQNVOY ZENTRALE"
    override val createConvoy = "CQNVOY ERSTELLEN"
    override val joinConvoy = "CQNVOY BEITRETEN"
    override val createSubtitle = "Starten Sie einen Konvoi und laden Sie Freunde ein"
    /**
     * The 12 in this text counts the code characters without hyphens. CQNV plus two groups of four
     * gives 4 + 4 + 4 = 12, while the full written form CQNV-XXXX-XXXX is 14 characters long.
     */
    override val joinSubtitle = "12-stelligen Code eingeben zum Verbinden"
    override val convoyName = "Konvoi-Name"
    override val maxParticipants = "Maximale Teilnehmer"
    override val endLocationOptional = "Automatisches Ziel (Optional)"
    /**
     * This is the same hyphenated pattern as codeFormatHelp and invalidFormatCode. The literals
     * state the format independently, so a change to the format text means editing all three,
     * along with joinSubtitle and enter12CharCode.
     */
    override val enterCode = "CQNV-XXXX-XXXX"
    override val enter12CharCode = "12-stelligen Code eingeben"
    override val joinAction = "BEITRETEN"
    override val createAction = "KONVOI STARTEN"
    override val codeFormatHelp = "Format: CQNV-XXXX-XXXX"
    /**
     * This text begins with a space. Appended to a count such as 5, it yields 5 Mitglieder with no
     * extra spacing. By contrast, membersCount below has neither a leading space nor a number.
     */
    override val membersCountSuffix = " Mitglieder"
    override val searchDestinationPlaceholder = "Ziel, Stadt oder Aussichtspunkt suchen..."
    override val nfcTapActiveTitle = "NFC Tap-to-Join Aktiv"
    override val nfcTapActiveDesc = "Halte das Telefon an das des Leiters, um beizutreten"
    override val pasteCodeAction = "Code einfügen"
    /**
     * The literal ends with three dots, as do sendingCode, verifying and creatingAccount. The dots
     * are ordinary characters that belong to the text.
     */
    override val joiningConvoy = "Cqnvoy beitreten..."
    override val convoyNotFound = "Konvoi nicht gefunden. Bitte Code überprüfen."
    override val travelModeCar = "Auto"
    override val travelModeMoto = "Motorrad"
    override val travelModeBike = "Fahrrad"
    override val travelModeRun = "Laufen"
    override val travelModeWalk = "Gehen"
    override val tabMap = "Karte"
    override val tabPeople = "Personen"
    override val tabChat = "Chat"
    override val tabSettings = "Einstellungen"
    override val activeTracking = "Live-Tracking aktiv"
    override val liveRoute = "Zielroute"
    override val membersCount = "Mitglieder"
    override val leader = "LEITER"
    override val member = "MITGLIED"
    override val you = "DU"
    override val statusMoving = "In Bewegung"
    override val statusStopped = "Angehalten"
    override val arrivalNotice = "Alle Mitglieder sind angekommen!"
    override val destinationReached = "Konvoi erfolgreich beendet"
    override val endConvoy = "KONVOI BEENDEN"
    override val leaveConvoy = "KONVOI VERLASSEN"
    override val modePrefix = "Modus"
    override val bubbleAction = "BLASE"
    override val inviteAction = "EINLADEN"
    override val friendStatus = "Freund"
    override val addFriendAction = "Hinzufügen"
    override val convoySplitDetected = "KONVOI-TRENNUNG ERKANNT"
    override val formationIntact = "FORMATION INTAKT"
    override val maxSpread = "MAX. ABSTAND"
    override val locateAction = "Orten"
    override val dropPinAction = "Pin an aktuellem Standort setzen"
    override val pinSelectedPlace = "Pin an gewähltem Ort setzen"
    override val activeWaypointsTitle = "AKTIVE WEGPUNKTE"
    override val broadcastRoute = "ROUTE ÜBERTRAGEN"
    override val setRouteAction = "Route festlegen"
    override val turnByTurnDirections = "SCHRITT-FÜR-SCHRITT-NAVIGATION"
    override val focusAction = "Fokussieren"
    override val maneuversTitle = "MANÖVER"
    override val contactsOnCqnvoy = "Kontakte auf Cqnvoy"
    override val syncContacts = "Kontakte synchronisieren"
    override val contactsPermissionDesc = "Erlaube den Zugriff auf deine Kontakte, um Freunde zu finden, die bereits Cqnvoy nutzen."
    override val allowAccess = "Zugriff erlauben"
    override val noContactsFound = "Noch keine Kontakte auf Cqnvoy gefunden"
    override val inContactsLabel = "In Kontakten"
    override val systemCheckTitle = "SYSTEM- & BERECHTIGUNGSPRÜFUNG"
    /**
     * This text names the three requirements whose own titles and descriptions follow, from
     * locationPermissionTitle through batteryOptPermissionDesc. The list here is plain wording and
     * is not assembled from those keys.
     */
    override val systemCheckDesc = "Cqnvoy benötigt Hintergrund-Standort, Benachrichtigungen und uneingeschränkte Batterienutzung, um den Konvoi bei gesperrtem Bildschirm aktiv zu halten."
    override val locationPermissionTitle = "Präziser & Hintergrund-Standort"
    override val locationPermissionDesc = "Aktiviert Echtzeit-Positionierung und Squad-Radar für alle Konvoi-Teilnehmer."
    override val notificationPermissionTitle = "Konvoi-Warnungen & Benachrichtigungen"
    override val notificationPermissionDesc = "Erhalte sofortige Warnungen bei Gruppen-Trennungen, Routen-Updates und SOS-Signalen."
    override val batteryOptPermissionTitle = "Uneingeschränkte Akkunutzung"
    override val batteryOptPermissionDesc = "Verhindert, dass Android die Live-Übertragung stoppt, wenn sich der Bildschirm ausschaltet."
    override val grantAction = "Erlauben"
    override val openSettingsAction = "Einstellungen öffnen"
    override val continueAnywayAction = "Trotzdem fortfahren"
    override val allOptimalTitle = "Alle Systeme optimal"
    override val tripArchiveTitle = "FAHRTEN-ARCHIV"
    override val memoryArchiveTitle = "Erinnerungsarchiv"
    /**
     * This text starts in lower case with no leading number or space, unlike membersCountSuffix.
     * Any count placed before it must therefore supply its own separating space.
     */
    override val tripArchiveDesc = "aufgezeichnete Fahrten • Vergangene Abenteuer durchsuchen und abspielen"
    override val searchTripPlaceholder = "Nach Name, Modus oder Datum suchen..."
    override val allModesFilter = "Alle Modi"
    override val noTripsFound = "Keine passenden Fahrten gefunden"
    override val convoySession = "Konvoi-Sitzung"
    override val deleteTripAction = "Fahrt löschen"
    override val metricDistance = "DISTANZ"
    override val metricAvgPace = "DURCHSCHN. TEMPO"
    override val metricTopSpeed = "MAX. GESCHWINDIGKEIT"
    override val metricAvgSpeed = "DURCHSCHN. GESCHWINDIGKEIT"
    override val metricBestPace = "BESTES TEMPO"
    override val metricDuration = "DAUER"
    override val metricSquad = "TEAM"
    override val replayAction = "WIEDERGABE"
    override val deleteTripDialogTitle = "Fahrt löschen?"
    /**
     * The statement about synchronised devices is wording only. Nothing in this object performs,
     * limits or confirms a deletion.
     */
    override val deleteTripDialogDesc = "Diese Fahrt wird auf allen synchronisierten Geräten dauerhaft gelöscht."
    override val deleteAction = "Löschen"
    override val storyAction = "STORY"
    override val recenterAction = "ZENTRIEREN"
    override val destinationLabel = "Ziel"
    override val inConvoyLabel = "im Konvoi"
    override val convoyFlyover = "Konvoi-Überflug"
    override val expeditionEnd = "Fahrtende"
    override val shareStory = "Story teilen"
    override val closeAction = "Schließen"
    override val addTestTripAction = "Test-Spaziergang hinzufügen"
    override val inviteToConvoyTitle = "ZUM KONVOI EINLADEN"
    override val joinCodeLabel = "BEITRITTS-CODE"
    override val codeCopiedNotice = "Code in die Zwischenablage kopiert!"
    override val nfcTapReadyTitle = "NFC Tap-to-Join bereit"
    override val nfcTapReadyDesc = "Halte die Rückseite deines Telefons an das deines Freundes"
    override val shareInviteLink = "Einladungslink teilen"
    override val subscriptionsTitle = "ABONNEMENTS"
    override val currentPlanPrefix = "Aktueller Tarif"
    override val activatePlanAction = "Aktivieren"
    override val currentPlanBadge = "Aktueller Plan"
    override val popularPlan = "BELIEBT"
    override val phoneStepDescription = "Telefonnummer eingeben"
    override val usernameStepDescription = "Benutzername wählen"
    override val nameStepDescription = "Wie heißt du?"
    override val emailStepDescription = "Wie lautet deine E-Mail?"
    override val passwordStepDescription = "Passwort festlegen"
    /**
     * This literal and finishAction, like createConvoyAction and joinConvoyAction, end with a full
     * stop inside the string. Removing the stop changes the displayed text for each of them.
     */
    override val continueAction = "Weiter."
    override val finishAction = "Fertig."
    override val sendingCode = "Code wird gesendet..."
    override val verifying = "Überprüfen..."
    override val creatingAccount = "Konto wird erstellt..."
    override val passwordsDoNotMatch = "Passwörter stimmen nicht überein"
    override val enterUsernamePlaceholder = "Benutzername eingeben"
    override val enterNamePlaceholder = "Name eingeben"
    override val enterPasswordPlaceholder = "Passwort eingeben"
    override val repeatPasswordPlaceholder = "Passwort wiederholen"
    override val verifiedBadgeTitle = "Verifiziert"
    override val verifiedBadgeDesc = "Dieser Benutzer hat seine Identität bestätigt."
    override val creatorBadgeTitle = "Entwickler"
    override val creatorBadgeDesc = "Offizieller Entwickler von Cqnvoy."
    override val proBadgeTitle = "Pro"
    override val proBadgeDesc = "Dieser Benutzer hat ein aktives Pro-Abonnement."
    override val convoyLeaderBadgeTitle = "Konvoi-Leiter"
    override val convoyLeaderBadgeDesc = "Dieser Fahrer leitet die Konvoi-Navigation."
    override val gotItAction = "Verstanden"
    override val aboutCqnvoyTitle = "ÜBER CQNVOY"
    override val aboutSubtitle = "App-Details & Team"
    override val transparencyTitle = "TRANSPARENZ"
    override val openSourceLibrariesTitle = "Open-Source-Bibliotheken"
    override val openSourceLibrariesDesc = "Verwendete Drittanbieter-Projekte und deren Lizenzen."
    override val contributorsTitle = "MITWIRKENDE"
    override val buildDiagnosticsTitle = "BUILD-DIAGNOSE & HOST"
    override val typeMessage = "Nachricht schreiben..."
    override val send = "Senden"
    override val sendPhoto = "Foto senden"
    override val photoNotice = "Fotos werden temporär gespeichert und beim Beenden gelöscht"
    override val settingsTitle = "EINSTELLUNGEN"
    override val language = "Sprache"
    override val selectLanguage = "Sprache wählen"
    override val highAccuracyGps = "Hochpräzises GPS"
    /**
     * The 1Hz figure is text only, and nothing in this object ties it to an actual update rate.
     * continuousGpsDesc carries the identical literal, so the two should be edited together.
     */
    override val highAccuracyDesc = "Kontinuierliches 1Hz GPS für exakte Positionierung"
    override val convoyCodeTitle = "Konvoi-Code"
    override val copyCode = "Code kopieren"
    override val copied = "In die Zwischenablage kopiert"
    override val profile = "Benutzerprofil"
    override val logout = "Abmelden"
    override val accountCenter = "KONTO-ZENTRALE"
    override val premiumTitle = "Premium"
    override val editProfile = "Profil bearbeiten"
    override val identityVerification = "Identitätsprüfung"
    override val identityVerified = "Identität bestätigt"
    override val appSettingsTitle = "App-Einstellungen"
    override val aboutUsTitle = "Über uns"
    override val endConvoySession = "Konvoi beenden"
    override val leaveConvoyAction = "Konvoi verlassen"
    override val endConvoyDialogTitle = "Konvoi für alle beenden?"
    override val endConvoyDialogDesc = "Als Leiter trennt das Beenden der Sitzung alle Teilnehmer sofort."
    override val endSessionConfirm = "Beenden"
    override val cancelAction = "Abbrechen"
    override val saveAction = "Speichern"
    override val navigationGps = "Navigation & GPS"
    override val continuousGpsDesc = "Kontinuierliches 1Hz GPS für exakte Positionierung"
    override val batteryOptimizationWhitelist = "Akku-Optimierungs-Ausnahme"
    override val batteryOptimizationDesc = "Verhindert das Schließen von GPS im Hintergrund"
    override val notificationsAlerts = "Benachrichtigungen"
    override val allowPushNotifications = "Benachrichtigungen erlauben"
    override val enabledStatus = "Aktiviert"
    override val mutedStatus = "Vollständig stummgeschaltet"
    override val chatMessagesAlerts = "Chat-Nachrichten"
    override val chatMessagesAlertsDesc = "Benachrichtigung bei neuen Konvoi-Nachrichten"
    override val convoyAlertsTitle = "Konvoi-Aktivität"
    override val convoyAlertsDesc = "Wenn Mitglieder beitreten, verlassen oder ankommen"
    override val joinRequestAlertsTitle = "Beitrittsanfragen"
    override val joinRequestAlertsDesc = "Wenn Freunde Ihrem Konvoi beitreten möchten"
    override val displayOledProtection = "Display & OLED-Schutz"
    override val oledBurnInTitle = "OLED-Einbrennschutz"
    /**
     * As with the 1Hz figure, the five-minute interval here is only wording. Nothing in this
     * object sets or reads an interval.
     */
    override val oledBurnInDesc = "Mikro-Pixelverschiebung alle 5 Minuten bei Fahrten"
    override val infoSectionTitle = "Informationen"
    override val appVersionLabel = "App-Version"
    override val mapEngineLabel = "Karten-Engine"
    /**
     * The literal ends in a comma with no trailing space. Text appended after it, such as a name,
     * needs its own leading space to read Willkommen followed by a comma, a space and the name.
     */
    override val welcome = "Willkommen,"
    override val createConvoyAction = "Cqnvoy erstellen."
    override val joinConvoyAction = "Cqnvoy beitreten."
    override val tripMemoryArchive = "Fahrt-Archiv"
    override val lastConvoyTelemetry = "Letzte Telemetrie-Wiedergabe"
    override val enterConvoyInfoTitle = "So funktioniert der Beitritt"
    override val enterConvoyInfo1 = "Frag den Konvoi-Leiter nach dem Code oder tippe sein Handy per NFC an."
    override val enterConvoyInfo2 = "Der Leiter bestätigt deine Anfrage, bevor du dem Konvoi beitrittst."
    /**
     * This repeats the code pattern from codeFormatHelp inside a sentence. The literal only
     * describes the format and performs no validation of any entered code.
     */
    override val invalidFormatCode = "Ungültiges Codeformat. Verwende CQNV-XXXX-XXXX."
}
