/*
 * Supplies the Japanese text for every entry of the Strings contract as one singleton object, so
 * code holding a Strings reference can show Japanese without knowing which language is active.
 * Each member is an override bound to a fixed string literal. There is no logic, no parameters and
 * no mutable state, so reads need no particular order. Some entries are fragments that only make
 * sense next to other text, such as a unit suffix, a record counter or a greeting that ends in a
 * comma. Several different keys carry identical wording.
 */
package com.taldenix.cqnvoy.core.localization

/**
 * As a Kotlin object it is created once, on first access, and its values never change afterward.
 * Any abstract member added to Strings must also be overridden here, or this object no longer
 * compiles.
 */
object JapaneseStrings : Strings {
    /**
     * The app name stays in Latin capitals rather than being written in katakana.
     */
    override val appName: String = "CQNVOY"
    override val welcomeBack: String = "おかえりなさい"
    override val loginSubtitle: String = "ログイン情報またはパスキーを入力してください"
    override val emailOrUsername: String = "ユーザー名またはメールアドレス"
    override val password: String = "パスワード"
    override val confirmPassword: String = "パスワードの再確認"
    override val login: String = "ログイン"
    override val register: String = "アカウント作成"
    override val passkeySignIn: String = "パスキーでログイン"
    override val orDivider: String = "または"
    /**
     * The question and the call to action share one string, split by a full-width question mark,
     * so both halves are translated together; haveAccount below follows the same pattern.
     */
    override val noAccount: String = "アカウントをお持ちでないですか？登録"
    override val haveAccount: String = "既にアカウントをお持ちですか？ログイン"
    override val step: String = "ステップ"
    override val next: String = "次へ"
    override val back: String = "戻る"
    override val finish: String = "開始"
    /**
     * 名 is the given name and 姓 below is the family name, matching the firstName and lastName
     * keys.
     */
    override val firstName: String = "名"
    override val lastName: String = "姓"
    override val fullName: String = "氏名"
    override val username: String = "ユーザー名"
    override val phoneNumber: String = "電話番号"
    override val email: String = "メールアドレス"
    override val convoyHub: String = "コンボイ ハブ"
    override val createConvoy: String = "コンボイを作成"
    override val joinConvoy: String = "コンボイに参加"
    override val createSubtitle: String = "新しいコンボイを開始してメンバーを招待"
    /**
     * The 12 counts code characters without hyphens: CQNV plus two groups of four gives 4 + 4 + 4
     * = 12, the same shape shown by enterCode and codeFormatHelp.
     */
    override val joinSubtitle: String = "12文字のコードを入力して接続"
    override val convoyName: String = "コンボイ名"
    override val maxParticipants: String = "最大参加者数"
    override val endLocationOptional: String = "自動終了目的地（任意）"
    /**
     * The pattern is left untranslated, with X marking a code character. The same pattern appears
     * after "形式: " in codeFormatHelp and inside invalidFormatCode, so a change to the code format
     * means editing all three strings.
     */
    override val enterCode: String = "CQNV-XXXX-XXXX"
    override val enter12CharCode: String = "12文字のコードを入力"
    override val joinAction: String = "参加する"
    override val createAction: String = "コンボイを開始"
    override val codeFormatHelp: String = "形式: CQNV-XXXX-XXXX"
    /**
     * Begins with a space so that a count placed before it, for example 5, reads "5 人"; 人 is the
     * Japanese counter for people.
     */
    override val membersCountSuffix: String = " 人"
    override val searchDestinationPlaceholder: String = "目的地、都市、スポットを検索..."
    override val nfcTapActiveTitle: String = "NFC タッチ参加が有効"
    override val nfcTapActiveDesc: String = "リーダーのスマートフォンにかざして直接参加"
    override val pasteCodeAction: String = "コードを貼り付け"
    override val joiningConvoy: String = "Cqnvoyに参加中..."
    override val convoyNotFound: String = "コンボイが見つかりません。コードを確認してください。"
    override val travelModeCar: String = "車"
    override val travelModeMoto: String = "バイク"
    override val travelModeBike: String = "自転車"
    override val travelModeRun: String = "ラン"
    override val travelModeWalk: String = "徒歩"
    override val tabMap: String = "地図"
    override val tabPeople: String = "メンバー"
    override val tabChat: String = "チャット"
    override val tabSettings: String = "設定"
    override val activeTracking: String = "追跡中"
    override val liveRoute: String = "目的地ルート"
    /**
     * The plain word for participants, without a number; membersCountSuffix is the separate piece
     * that follows a count.
     */
    override val membersCount: String = "参加者"
    override val leader: String = "リーダー"
    override val member: String = "メンバー"
    override val you: String = "自分"
    override val statusMoving: String = "走行中"
    override val statusStopped: String = "停止中"
    override val arrivalNotice: String = "全員が目的地に到着しました！"
    override val destinationReached: String = "コンボイが正常に終了しました"
    override val endConvoy: String = "コンボイを終了"
    override val leaveConvoy: String = "コンボイを退出"
    override val modePrefix: String = "モード"
    override val bubbleAction: String = "バブル"
    override val inviteAction: String = "招待"
    override val friendStatus: String = "フレンド"
    override val addFriendAction: String = "追加"
    override val convoySplitDetected: String = "コンボイの分裂を検知"
    override val formationIntact: String = "隊列維持"
    override val maxSpread: String = "最大間隔"
    override val locateAction: String = "位置確認"
    override val dropPinAction: String = "現在地にピンを配置"
    override val pinSelectedPlace: String = "選択した場所にピンを配置"
    override val activeWaypointsTitle: String = "アクティブなウェイポイント"
    override val broadcastRoute: String = "ルートをブロードキャスト"
    override val setRouteAction: String = "ルートを設定"
    override val turnByTurnDirections: String = "ターンバイターン道案内"
    override val focusAction: String = "フォーカス"
    override val maneuversTitle: String = "進行指示"
    override val contactsOnCqnvoy: String = "Cqnvoyの連絡先"
    override val syncContacts: String = "連絡先を同期"
    override val contactsPermissionDesc: String = "Cqnvoyを利用している友達を見つけるには、連絡先へのアクセスを許可してください。"
    override val allowAccess: String = "アクセスを許可"
    override val noContactsFound: String = "Cqnvoyを利用している連絡先はまだ見つかりません"
    override val inContactsLabel: String = "連絡先内"
    override val systemCheckTitle: String = "システムと権限の確認"
    override val systemCheckDesc: String = "画面がロックされている間もコンボイを維持するため、バックグラウンド位置情報、通知、無制限バッテリーが必要です。"
    override val locationPermissionTitle: String = "正確な位置情報とバックグラウンド"
    override val locationPermissionDesc: String = "メンバー全員のリアルタイム位置把握とスクワッドレーダーを有効にします。"
    override val notificationPermissionTitle: String = "コンボイ通知とアラート"
    override val notificationPermissionDesc: String = "隊列の分裂、ルート配信、SOS信号の即時アラートを受信します。"
    override val batteryOptPermissionTitle: String = "バッテリーの無制限使用"
    /**
     * Names the platform directly, because the text explains why battery restrictions stop
     * location sending while the screen is off.
     */
    override val batteryOptPermissionDesc: String = "画面オフ時にAndroidが位置情報の送信を停止するのを防ぎます。"
    override val grantAction: String = "許可する"
    override val openSettingsAction: String = "設定を開く"
    override val continueAnywayAction: String = "そのまま続行"
    override val allOptimalTitle: String = "すべてのシステムが正常です"
    override val tripArchiveTitle: String = "走行アーカイブ"
    override val memoryArchiveTitle: String = "メモリアルアーカイブ"
    /**
     * Starts with the counter for records and carries no number of its own, so the count has to
     * come before it: 12 followed by this string reads "12件の記録 • ...". The separator is the bullet
     * character, not a hyphen.
     */
    override val tripArchiveDesc: String = "件の記録 • 過去のドライブを検索して再生"
    override val searchTripPlaceholder: String = "名前、モード、日付で検索..."
    override val allModesFilter: String = "すべてのモード"
    override val noTripsFound: String = "該当する走行記録が見つかりません"
    override val convoySession: String = "コンボイセッション"
    override val deleteTripAction: String = "記録を削除"
    override val metricDistance: String = "距離"
    override val metricAvgPace: String = "平均ペース"
    override val metricTopSpeed: String = "最高速度"
    override val metricAvgSpeed: String = "平均速度"
    override val metricBestPace: String = "最高ペース"
    override val metricDuration: String = "所要時間"
    /**
     * Uses the same word as tabPeople and member, yet each is a separate literal, so editing one
     * leaves the others unchanged.
     */
    override val metricSquad: String = "メンバー"
    override val replayAction: String = "再生"
    override val deleteTripDialogTitle: String = "走行記録を削除しますか？"
    /**
     * The promise of removal from every synced device is only wording; nothing here enforces it,
     * so the text must be kept in line with what deleting a trip does.
     */
    override val deleteTripDialogDesc: String = "この記録は同期されたすべての端末から完全に削除されます。"
    override val deleteAction: String = "削除"
    override val storyAction: String = "ストーリー"
    override val recenterAction: String = "再センタリング"
    override val destinationLabel: String = "目的地"
    override val inConvoyLabel: String = "参加中"
    override val convoyFlyover: String = "コンボイフライオーバー"
    override val expeditionEnd: String = "旅の終わり"
    override val shareStory: String = "ストーリーを共有"
    override val closeAction: String = "閉じる"
    /**
     * Labels an action that adds a test walk to the trip archive.
     */
    override val addTestTripAction: String = "テスト散歩を追加"
    override val inviteToConvoyTitle: String = "コンボイに招待"
    override val joinCodeLabel: String = "参加コード"
    override val codeCopiedNotice: String = "コードがクリップボードにコピーされました！"
    override val nfcTapReadyTitle: String = "NFC タッチ参加の準備完了"
    override val nfcTapReadyDesc: String = "友人のスマートフォンと背面をタッチしてください"
    override val shareInviteLink: String = "招待リンクを共有"
    override val subscriptionsTitle: String = "サブスクリプション"
    override val currentPlanPrefix: String = "現在のプラン"
    override val activatePlanAction: String = "有効化"
    /**
     * Same text as currentPlanPrefix, kept under a second key for the badge use.
     */
    override val currentPlanBadge: String = "現在のプラン"
    override val popularPlan: String = "人気"
    override val phoneStepDescription: String = "電話番号を入力してください"
    override val usernameStepDescription: String = "ユーザー名を選択してください"
    override val nameStepDescription: String = "お名前を入力してください"
    override val emailStepDescription: String = "メールアドレスを入力してください"
    override val passwordStepDescription: String = "パスワードを設定してください"
    override val continueAction: String = "次へ進む"
    override val finishAction: String = "完了"
    override val sendingCode: String = "コードを送信中..."
    override val verifying: String = "確認中..."
    override val creatingAccount: String = "アカウント作成中..."
    override val passwordsDoNotMatch: String = "パスワードが一致しません"
    override val enterUsernamePlaceholder: String = "ユーザー名を入力"
    override val enterNamePlaceholder: String = "お名前を入力"
    override val enterPasswordPlaceholder: String = "パスワードを入力"
    override val repeatPasswordPlaceholder: String = "パスワードを再入力"
    override val verifiedBadgeTitle: String = "認証済み"
    override val verifiedBadgeDesc: String = "本人確認が完了したユーザーです。"
    override val creatorBadgeTitle: String = "クリエイター"
    override val creatorBadgeDesc: String = "Cqnvoyの公式開発者です。"
    /**
     * Kept in Latin letters, matching the plan name used inside proBadgeDesc.
     */
    override val proBadgeTitle: String = "Pro"
    override val proBadgeDesc: String = "Proサブスクリプションを利用中のユーザーです。"
    override val convoyLeaderBadgeTitle: String = "コンボイリーダー"
    override val convoyLeaderBadgeDesc: String = "このドライバーがナビゲーションをリードしています。"
    override val gotItAction: String = "了解"
    override val aboutCqnvoyTitle: String = "CQNVOYについて"
    override val aboutSubtitle: String = "アプリの詳細とチーム"
    override val transparencyTitle: String = "透明性"
    override val openSourceLibrariesTitle: String = "オープンソースライブラリ"
    override val openSourceLibrariesDesc: String = "利用しているサードパーティプロジェクトとライセンス。"
    override val contributorsTitle: String = "コントリビューター"
    override val buildDiagnosticsTitle: String = "ビルド情報とホスト"
    /**
     * Ends with three ASCII periods, like the other placeholders in this object such as
     * searchDestinationPlaceholder.
     */
    override val typeMessage: String = "メッセージを入力..."
    override val send: String = "送信"
    override val sendPhoto: String = "写真を追加"
    override val photoNotice: String = "写真は一時保存され、終了時に消去されます"
    override val settingsTitle: String = "設定"
    override val language: String = "言語"
    override val selectLanguage: String = "言語を選択"
    override val highAccuracyGps: String = "高精度GPS"
    /**
     * 1Hz means one GPS reading per second. The same sentence is repeated as continuousGpsDesc, so
     * a wording change has to be made in both.
     */
    override val highAccuracyDesc: String = "正確なメンバー位置のための常時1Hz GPS取得"
    override val convoyCodeTitle: String = "コンボイコード"
    override val copyCode: String = "コードをコピー"
    override val copied: String = "クリップボードにコピーしました"
    override val profile: String = "プロフィール"
    override val logout: String = "ログアウト"
    override val accountCenter: String = "アカウントセンター"
    override val premiumTitle: String = "プレミアム"
    override val editProfile: String = "プロフィール編集"
    override val identityVerification: String = "本人確認"
    override val identityVerified: String = "本人確認済み"
    override val appSettingsTitle: String = "アプリ設定"
    override val aboutUsTitle: String = "アプリについて"
    override val endConvoySession: String = "コンボイを終了する"
    override val leaveConvoyAction: String = "コンボイから退出"
    override val endConvoyDialogTitle: String = "全員のセッションを終了しますか？"
    override val endConvoyDialogDesc: String = "リーダーが終了すると、すべての参加者の接続が即座に切断されます。"
    override val endSessionConfirm: String = "終了する"
    override val cancelAction: String = "キャンセル"
    override val saveAction: String = "保存"
    override val navigationGps: String = "ナビゲーションとGPS"
    /**
     * Identical to highAccuracyDesc; the two keys are independent literals.
     */
    override val continuousGpsDesc: String = "正確なメンバー位置のための常時1Hz GPS取得"
    override val batteryOptimizationWhitelist: String = "バッテリー最適化のホワイトリスト"
    override val batteryOptimizationDesc: String = "バックグラウンドでのGPS停止を防止"
    override val notificationsAlerts: String = "通知設定"
    override val allowPushNotifications: String = "通知を許可"
    override val enabledStatus: String = "有効"
    /**
     * Pairs with enabledStatus as the two states shown for the push notification setting; this one
     * says notifications are completely muted.
     */
    override val mutedStatus: String = "完全にミュート"
    override val chatMessagesAlerts: String = "チャットメッセージ"
    override val chatMessagesAlertsDesc: String = "新しいメッセージを受信したときの通知"
    override val convoyAlertsTitle: String = "コンボイアクティビティ"
    override val convoyAlertsDesc: String = "メンバーの参加、退出、到着時の通知"
    override val joinRequestAlertsTitle: String = "参加リクエスト"
    override val joinRequestAlertsDesc: String = "フレンドが参加を希望したときの通知"
    override val displayOledProtection: String = "画面とOLED保護"
    override val oledBurnInTitle: String = "OLED焼き付き防止"
    /**
     * The five-minute interval appears only in this text; nothing in this object sets or checks
     * any timing.
     */
    override val oledBurnInDesc: String = "長時間走行時の5分間隔マイクロピクセル移動"
    override val infoSectionTitle: String = "情報"
    override val appVersionLabel: String = "アプリバージョン"
    override val mapEngineLabel: String = "マップエンジン"
    /**
     * Ends with the Japanese comma 、, so it reads as a complete greeting only when more text
     * follows it.
     */
    override val welcome: String = "ようこそ、"
    /**
     * The trailing period is an ASCII full stop inside the literal, and joinConvoyAction ends the
     * same way.
     */
    override val createConvoyAction: String = "Cqnvoyを作成."
    override val joinConvoyAction: String = "Cqnvoyに参加."
    override val tripMemoryArchive: String = "走行履歴アーカイブ"
    override val lastConvoyTelemetry: String = "前回のコンボイ再生"
    override val enterConvoyInfoTitle: String = "参加の流れ"
    /**
     * First of two ordered steps under enterConvoyInfoTitle: get the code from the leader or tap
     * the leader's device over NFC. enterConvoyInfo2 then says joining completes once the leader
     * approves.
     */
    override val enterConvoyInfo1: String = "リーダーにコードを聞くか、NFCでリーダーの端末にタッチしてください。"
    override val enterConvoyInfo2: String = "リーダーが承認するとコンボイに参加できます。"
    /**
     * Repeats the CQNV-XXXX-XXXX pattern from enterCode and codeFormatHelp; keep the three in step
     * if the code format changes.
     */
    override val invalidFormatCode: String = "コードの形式が正しくありません。CQNV-XXXX-XXXX の形式で入力してください。"
}
