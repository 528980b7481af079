/*
 * Supplies the Turkish text for the app's interface as one singleton whose properties are fixed
 * string constants, each overriding a property declared in Strings. Code typed against Strings can
 * read these values by name, so the language in use depends on which Strings object is handed to
 * it, not on the call sites. The object holds no mutable state and needs no call order. Several
 * values are fragments meant to sit beside a number, a name or a separator, so their leading
 * spaces, trailing punctuation and letter case are part of the value.
 */
package com.taldenix.cqnvoy.core.localization

/**
 * As a Kotlin object there is exactly one instance, created on first access. Every property is a
 * val, so nothing can reassign these texts at runtime.
 */
object TurkishStrings : Strings {
    override val appName = "CQNVOY"
    override val welcomeBack = "TEKRAR HOŞ GELDİNİZ"
    override val loginSubtitle = "Devam etmek için giriş bilgilerinizi veya geçiş anahtarınızı girin"
    override val emailOrUsername = "Kullanıcı Adı veya E-posta"
    override val password = "Şifre"
    override val confirmPassword = "Şifreyi Onayla"
    /**
     * Uppercase labels spell the dotted capital İ directly. Uppercasing "giriş" with a non-Turkish
     * locale would yield a plain I, so the literal uppercase form keeps the correct letter
     * whatever locale the device uses.
     */
    override val login = "GİRİŞ YAP"
    override val register = "HESAP OLUŞTUR"
    override val passkeySignIn = "GEÇİŞ ANAHTARI İLE GİRİŞ"
    override val orDivider = "VEYA"
    override val noAccount = "Hesabınız yok mu? Kayıt olun"
    override val haveAccount = "Zaten hesabınız var mı? Giriş yapın"
    
    // Wizard steps
    override val step = "ADIM"
    override val next = "İLERİ"
    override val back = "GERİ"
    override val finish = "BAŞLAT"
    override val firstName = "Ad"
    override val lastName = "Soyad"
    override val fullName = "Ad Soyad"
    override val username = "Kullanıcı Adı"
    override val phoneNumber = "Telefon Numarası"
    override val email = "E-posta"

    // Convoy Hub
    override val convoyHub = "CQNVOY MERKEZİ"
    override val createConvoy = "CQNVOY OLUŞTUR"
    override val joinConvoy = "CQNVOY'A KATIL"
    override val createSubtitle = "Yeni bir konvoy başlatın ve ekibinizi davet edin"
    override val joinSubtitle = "Bağlanmak için 12 haneli kodu girin"
    override val convoyName = "Konvoy Adı"
    override val maxParticipants = "Maksimum Katılımcı"
    override val endLocationOptional = "Otomatik Bitiş Konumu (İsteğe Bağlı)"
    override val enterCode = "CQNV-XXXX-XXXX"
    override val enter12CharCode = "12 Haneli Konvoy Kodunu Girin"
    override val joinAction = "KATIL"
    override val createAction = "KONVOYU BAŞLAT"
    override val codeFormatHelp = "Format: CQNV-XXXX-XXXX"
    /**
     * Starts with a space because it goes after a number. For example, a count of 5 gives "5 üye".
     * Turkish does not pluralise a noun after a numeral, so this one suffix reads correctly for
     * every count, including 1.
     */
    override val membersCountSuffix = " üye"
    override val searchDestinationPlaceholder = "Varış noktası, şehir veya rota arayın..."
    override val nfcTapActiveTitle = "NFC Dokun-Katıl Aktif"
    override val nfcTapActiveDesc = "Yazmadan katılmak için liderin telefonuna dokundurun"
    override val pasteCodeAction = "Kodu Yapıştır"
    override val joiningConvoy = "Cqnvoy'a Katılınıyor..."
    override val convoyNotFound = "Konvoy bulunamadı. Lütfen kodu kontrol edin."

    // Travel Modes
    override val travelModeCar = "Araba"
    override val travelModeMoto = "Moto"
    override val travelModeBike = "Bisiklet"
    override val travelModeRun = "Koşu"
    override val travelModeWalk = "Yürüyüş"

    // Tabs
    override val tabMap = "Harita"
    override val tabPeople = "Kişiler"
    override val tabChat = "Sohbet"
    override val tabSettings = "Ayarlar"

    // Active Convoy
    override val activeTracking = "Canlı Konvoy Aktif"
    override val liveRoute = "Hedef Güzergahı"
    override val membersCount = "Üyeler"
    override val leader = "LİDER"
    override val member = "ÜYE"
    override val you = "SEN"
    override val statusMoving = "Hareket Halinde"
    override val statusStopped = "Durdu"
    override val arrivalNotice = "Tüm üyeler varış noktasına ulaştı!"
    override val destinationReached = "Konvoy başarıyla tamamlandı"
    override val endConvoy = "KONVOYU BİTİR"
    override val leaveConvoy = "KONVOYDAN AYRIL"
    /**
     * Carries no colon or trailing space, so any separator before the mode name has to come from
     * the code that joins them.
     */
    override val modePrefix = "Mod"
    override val bubbleAction = "BALONCUK"
    override val inviteAction = "DAVET ET"
    override val friendStatus = "Arkadaş"
    override val addFriendAction = "Ekle"
    override val convoySplitDetected = "KONVOY KOPMASI TESPİT EDİLDİ"
    override val formationIntact = "DÜZEN KORUNUYOR"
    override val maxSpread = "MAKS. YAYILMA"
    override val locateAction = "Konumlandır"
    override val dropPinAction = "Konumuma İğne Bırak"
    override val pinSelectedPlace = "Seçilen Konuma Bırak"
    override val activeWaypointsTitle = "AKTİF KONVOY ROTA NOKTALARI"
    override val broadcastRoute = "ROTAYI YAYINLA"
    override val setRouteAction = "Rotayı Ayarla"
    override val turnByTurnDirections = "ADIM ADIM YOL TARİFİ"
    override val focusAction = "Odaklan"
    override val maneuversTitle = "MANEVRALAR"
    override val contactsOnCqnvoy = "Rehberdeki Cqnvoy Kullanıcıları"
    override val syncContacts = "Rehberi Eşitle"
    override val contactsPermissionDesc = "Cqnvoy kullanan arkadaşlarınızı keşfetmek için rehber erişimine izin verin."
    override val allowAccess = "İzin Ver"
    override val noContactsFound = "Henüz rehberinizden Cqnvoy kullanan bulunamadı"
    override val inContactsLabel = "Rehberde"
    override val systemCheckTitle = "SİSTEM VE İZİN KONTROLÜ"
    override val systemCheckDesc = "Ekranınız kilitliyken konvoyunuzun canlı kalması için Cqnvoy arka plan konumu, bildirimler ve kısıtlamasız pil erişimine ihtiyaç duyar."
    override val locationPermissionTitle = "Hassas ve Arka Plan Konumu"
    override val locationPermissionDesc = "Tüm konvoy üyeleri için gerçek zamanlı konum ve ekip radarı sağlar."
    override val notificationPermissionTitle = "Konvoy Uyarıları ve Bildirimler"
    override val notificationPermissionDesc = "Grup bölünmeleri, rota yayınları ve SOS sinyalleri için anında bildirim alın."
    override val batteryOptPermissionTitle = "Kısıtlamasız Pil Kullanımı"
    override val batteryOptPermissionDesc = "Ekran kapandığında Android'in canlı telemetri aktarımını durdurmasını engeller."
    override val grantAction = "İzin Ver"
    override val openSettingsAction = "Ayarları Aç"
    override val continueAnywayAction = "Yine de Devam Et"
    override val allOptimalTitle = "Tüm sistemler hazır"
    override val tripArchiveTitle = "SÜRÜŞ ARŞİVİ"
    override val memoryArchiveTitle = "Geçmiş Hafızası"
    /**
     * Starts in lower case with no count of its own and continues after a bullet. It reads as a
     * full phrase only once a number is put before it with a space, for example "12 kayıtlı sürüş
     * • …".
     */
    override val tripArchiveDesc = "kayıtlı sürüş • Geçmiş maceraları arayın ve tekrar oynatın"
    override val searchTripPlaceholder = "Konvoy adı, mod veya tarihe göre ara..."
    override val allModesFilter = "Tüm Modlar"
    override val noTripsFound = "Aramanızla eşleşen kayıtlı sürüş bulunamadı"
    override val convoySession = "Konvoy Oturumu"
    override val deleteTripAction = "Sürüşü Sil"
    override val metricDistance = "MESAFE"
    override val metricAvgPace = "ORT. TEMPO"
    override val metricTopSpeed = "MAKS. HIZ"
    override val metricAvgSpeed = "ORT. HIZ"
    override val metricBestPace = "EN İYİ TEMPO"
    override val metricDuration = "SÜRE"
    override val metricSquad = "EKİP"
    override val replayAction = "TEKRAR OYNAT"
    override val deleteTripDialogTitle = "Sürüş Kaydı Silinsin mi?"
    override val deleteTripDialogDesc = "Bu sürüş kaydı senkronize edilen tüm cihazlarınızdan kalıcı olarak silinecektir."
    override val deleteAction = "Sil"
    override val storyAction = "HİKAYE"
    override val recenterAction = "YENİDEN ODAKLA"
    override val destinationLabel = "Varış Noktası"
    /**
     * Lower case and without a number, so it reads as the tail of a phrase that begins with a
     * count.
     */
    override val inConvoyLabel = "konvoyda"
    override val convoyFlyover = "Konvoy Kuşbakışı"
    override val expeditionEnd = "Sefer Sonu"
    override val shareStory = "Hikaye Paylaş"
    override val closeAction = "Kapat"
    /**
     * Label for an action that adds a test entry to the trip archive.
     */
    override val addTestTripAction = "Test Yürüyüşü Ekle"
    override val inviteToConvoyTitle = "KONVOYA DAVET ET"
    override val joinCodeLabel = "KATILIM KODU"
    override val codeCopiedNotice = "Kod panoya kopyalandı!"
    override val nfcTapReadyTitle = "NFC Dokun-Katıl Hazır"
    override val nfcTapReadyDesc = "Telefonunuzun arkasını arkadaşınızın telefonuna dokundurun"
    override val shareInviteLink = "Davet Bağlantısını Paylaş"
    override val subscriptionsTitle = "ABONELİKLER"
    override val currentPlanPrefix = "Mevcut plan"
    override val activatePlanAction = "Etkinleştir"
    override val currentPlanBadge = "Mevcut Plan"
    override val popularPlan = "POPÜLER"
    override val phoneStepDescription = "Telefon numaranızı girin"
    override val usernameStepDescription = "Kullanıcı adınızı seçin"
    override val nameStepDescription = "Adınız nedir?"
    override val emailStepDescription = "E-posta adresiniz nedir?"
    override val passwordStepDescription = "Şifrenizi belirleyin"
    override val continueAction = "Devam et."
    override val finishAction = "Bitir."
    override val sendingCode = "Kod gönderiliyor..."
    override val verifying = "Doğrulanıyor..."
    override val creatingAccount = "Hesap Oluşturuluyor..."
    override val passwordsDoNotMatch = "Şifreler eşleşmiyor"
    override val enterUsernamePlaceholder = "Kullanıcı adı girin"
    override val enterNamePlaceholder = "Adınızı girin"
    override val enterPasswordPlaceholder = "Şifre girin"
    override val repeatPasswordPlaceholder = "Şifreyi tekrar girin"
    override val verifiedBadgeTitle = "Doğrulandı"
    override val verifiedBadgeDesc = "Bu kullanıcı kimliğini doğruladı."
    override val creatorBadgeTitle = "Geliştirici"
    override val creatorBadgeDesc = "Bu kişi Cqnvoy'un resmi geliştiricisidir."
    override val proBadgeTitle = "Pro"
    override val proBadgeDesc = "Bu kullanıcının aktif Pro aboneliği bulunmaktadır."
    override val convoyLeaderBadgeTitle = "Konvoy Lideri"
    override val convoyLeaderBadgeDesc = "Bu sürücü konvoy navigasyonunu yönetiyor."
    override val gotItAction = "Anladım"

    // Drawer & About Screen
    override val aboutCqnvoyTitle = "CQNVOY HAKKINDA"
    override val aboutSubtitle = "Uygulama Detayları ve Ekip"
    override val transparencyTitle = "ŞEFFAFLIK"
    override val openSourceLibrariesTitle = "Açık Kaynak Kütüphaneler"
    override val openSourceLibrariesDesc = "Kullanılan üçüncü taraf projeleri ve lisans bildirimlerini inceleyin."
    override val contributorsTitle = "KATKIDA BULUNANLAR"
    override val buildDiagnosticsTitle = "DERLEME BİLGİSİ VE SUNUCU"

    // Chat
    override val typeMessage = "Konvoya mesaj yazın..."
    override val send = "Gönder"
    override val sendPhoto = "Fotoğraf Ekle"
    /**
     * States that chat photos are temporary and are removed when the convoy ends. This text
     * describes behaviour rather than enforcing it.
     */
    override val photoNotice = "Fotoğraflar geçici tutulur, konvoy bitince silinir"

    // Settings
    override val settingsTitle = "AYARLAR"
    override val language = "Dil"
    override val selectLanguage = "Dil Seçin"
    override val highAccuracyGps = "Yüksek Hassasiyetli GPS"
    override val highAccuracyDesc = "Hassas üye konumu için kesintisiz 1Hz GPS sorgusu"
    override val convoyCodeTitle = "Konvoy Kodu"
    override val copyCode = "Kodu Kopyala"
    override val copied = "Panoya kopyalandı"
    override val profile = "Kullanıcı Profili"
    override val logout = "Çıkış Yap"
    override val accountCenter = "HESAP MERKEZİ"
    override val premiumTitle = "Premium"
    override val editProfile = "Profili Düzenle"
    override val identityVerification = "Kimlik Doğrulama"
    override val identityVerified = "Kimlik Doğrulandı"
    override val appSettingsTitle = "Uygulama Ayarları"
    override val aboutUsTitle = "Hakkımızda"
    override val endConvoySession = "Konvoy Oturumunu Sonlandır"
    override val leaveConvoyAction = "Konvoydan Ayrıl"
    /**
     * The question particle "mi" is written as a separate word before the question mark, as
     * Turkish spelling requires. Splitting the title at that space would separate the particle
     * from its verb.
     */
    override val endConvoyDialogTitle = "Konvoy Herkes İçin Bitirilsin mi?"
    override val endConvoyDialogDesc = "Konvoy lideri olarak oturumu bitirmeniz, tüm katılımcılar için bağlantıyı anında kapatır."
    override val endSessionConfirm = "Oturumu Bitir"
    override val cancelAction = "İptal"
    override val saveAction = "Kaydet"

    // Settings Advance
    override val navigationGps = "Navigasyon ve GPS"
    override val continuousGpsDesc = "Hassas üye konumu için kesintisiz 1Hz GPS sorgusu"
    override val batteryOptimizationWhitelist = "Pil Optimizasyonu Beyaz Listesi"
    override val batteryOptimizationDesc = "One UI'ın arka planda GPS'i kapatmasını önleyin"
    override val notificationsAlerts = "Bildirimler"
    override val allowPushNotifications = "Bildirimlere İzin Ver"
    override val enabledStatus = "Açık"
    override val mutedStatus = "Tamamen sessize alındı"
    override val chatMessagesAlerts = "Sohbet Mesajları"
    override val chatMessagesAlertsDesc = "Yeni bir konvoy mesajı geldiğinde anlık bildirim"
    override val convoyAlertsTitle = "Konvoy Etkinliği"
    override val convoyAlertsDesc = "Üyeler katıldığında, ayrıldığında veya hedefe ulaştığında"
    override val joinRequestAlertsTitle = "Katılım İstekleri"
    override val joinRequestAlertsDesc = "Arkadaşlarınız konvoya katılmak istediğinde"
    override val displayOledProtection = "Ekran ve OLED Koruması"
    override val oledBurnInTitle = "OLED Yanık Koruması"
    /**
     * The five-minute interval stated here is only text. Any timing that drives the pixel shift is
     * set elsewhere.
     */
    override val oledBurnInDesc = "Uzun sürüşlerde her 5 dakikada mikro piksel kaydırma"
    override val infoSectionTitle = "Bilgi"
    override val appVersionLabel = "Uygulama Sürümü"
    override val mapEngineLabel = "Harita Motoru"

    // Dashboard
    override val welcome = "Hoş Geldiniz,"
    override val createConvoyAction = "Cqnvoy Oluştur."
    override val joinConvoyAction = "Cqnvoy'a Katıl."
    override val tripMemoryArchive = "Geçmiş Sürüş Arşivi"
    override val lastConvoyTelemetry = "Son Konvoy Telemetri Tekrarı"
    override val enterConvoyInfoTitle = "Katılım nasıl çalışır"
    override val enterConvoyInfo1 = "Konvoy liderinden kodu isteyin ya da telefonuna NFC ile dokunun."
    override val enterConvoyInfo2 = "Konvoya girmeden önce lider isteğinizi onaylar."
    override val invalidFormatCode = "Geçersiz kod biçimi. CQNV-XXXX-XXXX kullanın."
}
