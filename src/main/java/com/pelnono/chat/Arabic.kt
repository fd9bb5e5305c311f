package com.pelnono.chat

/**
 * Arabic: English phrase -> Arabic, keyed by the English source string. Product and service names
 * (Ember, Ollama, ComfyUI, GPT, ChatGPT) stay in Latin script.
 */
object Arabic {
    /**
     * Lookup is by exact key, so a key must match the English string character for character,
     * including case, spacing and punctuation.
     */
    val words: Map<String, String> = mapOf(
        // "Models load automatically once you sign in or link your computer."
        "Models load automatically once you sign in or link your computer." to "تُحمَّل النماذج تلقائيًا بمجرد تسجيل الدخول أو ربط حاسوبك.",
        // "Welcome to Ember Free"
        "Welcome to Ember Free" to "مرحبًا بك في Ember Free",
        // "Chat with GPT and with open models on your computers or on this phone."
        "Chat with GPT and with open models on your computers or on this phone." to "تحدّث مع GPT ومع النماذج المفتوحة على حواسيبك أو على هذا الهاتف.",
        // "Sign in, link a computer or download a model in Settings"
        "Sign in, link a computer or download a model in Settings" to "سجّل الدخول أو اربط حاسوبًا أو نزّل نموذجًا من الإعدادات",
        // "Ember is watching your computer"
        "Ember is watching your computer" to "يراقب Ember حاسوبك",
        // "You'll be told when an agent wants to use your browser."
        "You'll be told when an agent wants to use your browser." to "سنُعلمك عندما يريد وكيل استخدام متصفحك.",
        // "Ember bridge"
        "Ember bridge" to "جسر Ember",
        // "How the phone reaches your computers away from home"
        "How the phone reaches your computers away from home" to "كيف يصل الهاتف إلى حواسيبك خارج المنزل",
        // "Browser jobs"
        "Browser jobs" to "مهام المتصفح",
        // "Tell me when an agent on my computer wants to use my browser, even with Ember closed"
        "Tell me when an agent on my computer wants to use my browser, even with Ember closed" to "أعلمني عندما يريد وكيل على حاسوبي استخدام متصفحي، حتى عندما يكون Ember مغلقًا",
        // "Your PCs, remote machines and the Ember bridge"
        "Your PCs, remote machines and the Ember bridge" to "حواسيبك والأجهزة البعيدة وجسر Ember",
        // "ChatGPT, Ollama, offline AI, web search"
        "ChatGPT, Ollama, offline AI, web search" to "ChatGPT وOllama والذكاء الاصطناعي دون اتصال والبحث على الويب",
        // "GPT searches by itself. This is for the open models, on your phone and on your computers."
        "GPT searches by itself. This is for the open models, on your phone and on your computers." to "يبحث GPT بنفسه. هذا للنماذج المفتوحة، على هاتفك وعلى حواسيبك.",
        // "Your settings and PC link are copied to a hidden folder in Documents whenever Ember opens, so reinstalling it doesn’t lose them."
        "Your settings and PC link are copied to a hidden folder in Documents whenever Ember opens, so reinstalling it doesn’t lose them." to "تُنسخ إعداداتك وربط حاسوبك إلى مجلد مخفي في المستندات في كل مرة يُفتح فيها Ember، حتى لا تضيع عند إعادة التثبيت.",
        // "If you used Ember on this phone before, your settings and PC link are kept in a hidden folder in Documents. Open Documents, tap Use this folder, and everything comes back."
        "If you used Ember on this phone before, your settings and PC link are kept in a hidden folder in Documents. Open Documents, tap Use this folder, and everything comes back." to "إذا استخدمت Ember على هذا الهاتف من قبل، فإعداداتك وربط حاسوبك محفوظة في مجلد مخفي في المستندات. افتح المستندات، واضغط استخدام هذا المجلد، وسيعود كل شيء.",
        // "SSH"
        "SSH" to "SSH",
        // "Connects straight to your computer over SSH for the terminal. The computer needs SSH running."
        "Connects straight to your computer over SSH for the terminal. The computer needs SSH running." to "يتصل مباشرة بحاسوبك عبر SSH للطرفية. يجب أن يكون SSH قيد التشغيل على الحاسوب.",
        // "Away from home, the phone reaches your computers through the Ember bridge. At home it goes to them directly."
        "Away from home, the phone reaches your computers through the Ember bridge. At home it goes to them directly." to "خارج المنزل، يصل الهاتف إلى حواسيبك عبر جسر Ember. وفي المنزل يذهب إليها مباشرة.",
        // "Bridge address"
        "Bridge address" to "عنوان الجسر",
        // "Use Ember's bridge"
        "Use Ember's bridge" to "استخدام جسر Ember",
        // "Pictures are made by ComfyUI on one of your computers. Link a computer with Ember CLI and ComfyUI to make them."
        "Pictures are made by ComfyUI on one of your computers. Link a computer with Ember CLI and ComfyUI to make them." to "يصنع ComfyUI الصور على أحد حواسيبك. اربط حاسوبًا عليه Ember CLI وComfyUI لصنعها.",
        // "Runs on this device with no internet or account. Much smaller than GPT — turn on web search for up-to-date answers."
        "Runs on this device with no internet or account. Much smaller than GPT — turn on web search for up-to-date answers." to "يعمل على هذا الجهاز دون إنترنت أو حساب. أصغر بكثير من GPT — شغّل البحث على الويب للحصول على إجابات حديثة.",
        // "Reading ComfyUI on your computer…"
        "Reading ComfyUI on your computer…" to "جارٍ قراءة ComfyUI على حاسوبك…",
        // "Couldn't reach ComfyUI on your computer."
        "Couldn't reach ComfyUI on your computer." to "تعذّر الوصول إلى ComfyUI على حاسوبك.",
        // "Sign-in was cancelled."
        "Sign-in was cancelled." to "تم إلغاء تسجيل الدخول.",
        // "ChatGPT didn't grant Ember Free use of your ChatGPT plan. Sign in again and allow it."
        "ChatGPT didn't grant Ember Free use of your ChatGPT plan. Sign in again and allow it." to "لم يمنح ChatGPT تطبيق Ember Free إذنًا باستخدام خطة ChatGPT الخاصة بك. سجّل الدخول مجددًا واسمح بذلك.",
        // "Host (address or Tailscale name)"
        "Host (address or Tailscale name)" to "المضيف (العنوان أو اسم Tailscale)",
        // "Username"
        "Username" to "اسم المستخدم",
        // "Host key pinned:"
        "Host key pinned:" to "تم تثبيت مفتاح المضيف:",
        // "My personal history"
        "My personal history" to "سجلي الشخصي",
        // "Nothing yet. It fills in from your chats."
        "Nothing yet. It fills in from your chats." to "لا شيء بعد. يمتلئ من محادثاتك.",
        // "Delete all"
        "Delete all" to "حذف الكل",
        // "Your phone has no voice to read replies with. Install one in Settings."
        "Your phone has no voice to read replies with. Install one in Settings." to "لا يوجد صوت على هاتفك لقراءة الردود. ثبّت واحدًا من الإعدادات.",
        // "used"
        "used" to "مستخدم",
        // "Saved to Downloads"
        "Saved to Downloads" to "تم الحفظ في التنزيلات",
        // "Attach a document"
        "Attach a document" to "إرفاق مستند",
        // "ChatGPT (sign in)"
        "ChatGPT (sign in)" to "ChatGPT (تسجيل الدخول)",
        // "Ember Desktop (your PC)"
        "Ember Desktop (your PC)" to "Ember Desktop (جهاز PC الخاص بك)",
        // "GPT or Ollama models on your PC"
        "GPT or Ollama models on your PC" to "نماذج GPT أو Ollama على جهاز PC الخاص بك",
        // "No AI agent connected. Go to Settings to add one and try again."
        "No AI agent connected. Go to Settings to add one and try again." to "لا يوجد وكيل ذكاء اصطناعي متصل. انتقل إلى الإعدادات لإضافة وكيل ثم حاول مجددًا.",
        // "Not signed in. Open Settings and tap “Sign in with ChatGPT”."
        "Not signed in. Open Settings and tap “Sign in with ChatGPT”." to "لم يتم تسجيل الدخول. افتح الإعدادات واضغط «تسجيل الدخول باستخدام ChatGPT».",
        // "On-device models aren't supported on this device."
        "On-device models aren't supported on this device." to "النماذج على الجهاز غير مدعومة على هذا الجهاز.",
        // "That on-device model isn't downloaded. Get it in Settings → On this device."
        "That on-device model isn't downloaded. Get it in Settings → On this device." to "هذا النموذج لم يتم تنزيله على الجهاز. نزّله من الإعدادات ← على هذا الجهاز.",
        // "No PC ID set for Ember Desktop. Open Settings to add the one shown in the Ember Desktop window."
        "No PC ID set for Ember Desktop. Open Settings to add the one shown in the Ember Desktop window." to "لم يتم تعيين معرّف PC لـ Ember Desktop. افتح الإعدادات وأدخل المعرّف الظاهر في نافذة Ember Desktop.",
        // "No access code for Ember Desktop. Copy it from the Ember Desktop window into Settings."
        "No access code for Ember Desktop. Copy it from the Ember Desktop window into Settings." to "لا يوجد رمز وصول لـ Ember Desktop. انسخه من نافذة Ember Desktop إلى الإعدادات.",
        // "Synced · PC "
        "Synced · PC " to "تمت المزامنة · PC ",
        // "Opening ChatGPT sign-in…"
        "Opening ChatGPT sign-in…" to "جارٍ فتح تسجيل الدخول إلى ChatGPT…",
        // "Finishing sign-in…"
        "Finishing sign-in…" to "جارٍ إنهاء تسجيل الدخول…",
        // "Switched to "
        "Switched to " to "تم التبديل إلى ",
        // "New chat"
        "New chat" to "محادثة جديدة",
        // "Settings"
        "Settings" to "الإعدادات",
        // "Ember Uploads"
        "Ember Uploads" to "مرفوعات Ember",
        // "Ember Created"
        "Ember Created" to "مُنشآت Ember",
        // "Search all chats"
        "Search all chats" to "ابحث في كل المحادثات",
        // "Close search"
        "Close search" to "إغلاق البحث",
        // "Search this chat"
        "Search this chat" to "ابحث في هذه المحادثة",
        // "Searching…"
        "Searching…" to "جارٍ البحث…",
        // "No matches."
        "No matches." to "لا نتائج.",
        // "No saved chats yet."
        "No saved chats yet." to "لا توجد محادثات محفوظة بعد.",
        // "No chats on those dates."
        "No chats on those dates." to "لا توجد محادثات في هذه التواريخ.",
        // "Pick a day or a range"
        "Pick a day or a range" to "اختر يومًا أو نطاقًا",
        // "Show"
        "Show" to "عرض",
        // "Cancel"
        "Cancel" to "إلغاء",
        // "Delete"
        "Delete" to "حذف",
        // "Back to chat"
        "Back to chat" to "العودة إلى المحادثة",
        // "Menu"
        "Menu" to "القائمة",
        // "Recent chats"
        "Recent chats" to "المحادثات الأخيرة",
        // "On this phone"
        "On this phone" to "على هذا الهاتف",
        // "Other"
        "Other" to "أخرى",
        // "Pictures"
        "Pictures" to "الصور",
        // "Created"
        "Created" to "المُنشأة",
        // "Sent"
        "Sent" to "المُرسلة",
        // "Say something."
        "Say something." to "قل شيئًا.",
        // "Message"
        "Message" to "رسالة",
        // "Send"
        "Send" to "إرسال",
        // "Add"
        "Add" to "إضافة",
        // "Create image"
        "Create image" to "إنشاء صورة",
        // "Models"
        "Models" to "النماذج",
        // "No AI agent connected yet"
        "No AI agent connected yet" to "لا يوجد وكيل ذكاء اصطناعي متصل بعد",
        // "No AI agent connected yet - tap here to add one"
        "No AI agent connected yet - tap here to add one" to "لا يوجد وكيل ذكاء اصطناعي متصل بعد - اضغط هنا لإضافة وكيل",
        // "Copy"
        "Copy" to "نسخ",
        // "Copied"
        "Copied" to "تم النسخ",
        // "Share"
        "Share" to "مشاركة",
        // "Share reply"
        "Share reply" to "مشاركة الرد",
        // "Read aloud"
        "Read aloud" to "قراءة بصوت عالٍ",
        // "Stop reading"
        "Stop reading" to "إيقاف القراءة",
        // "More"
        "More" to "المزيد",
        // "Branch into new chat"
        "Branch into new chat" to "تفرّع إلى محادثة جديدة",
        // "Search the web"
        "Search the web" to "البحث في الويب",
        // "Searching the web…"
        "Searching the web…" to "جارٍ البحث في الويب…",
        // "Reading the results…"
        "Reading the results…" to "جارٍ قراءة النتائج…",
        // "No web results — answering without them…"
        "No web results — answering without them…" to "لا توجد نتائج من الويب — سأجيب بدونها…",
        // "Sources"
        "Sources" to "المصادر",
        // "Attached picture"
        "Attached picture" to "صورة مرفقة",
        // "Picture — tap to view full screen"
        "Picture — tap to view full screen" to "صورة — اضغط لعرضها بملء الشاشة",
        // "(empty reply)"
        "(empty reply)" to "(رد فارغ)",
        // "No camera app found"
        "No camera app found" to "لم يتم العثور على تطبيق كاميرا",
        // "Couldn't load that picture"
        "Couldn't load that picture" to "تعذّر تحميل تلك الصورة",
        // "On this device"
        "On this device" to "على هذا الجهاز",
        // "On this device (free, offline)"
        "On this device (free, offline)" to "على هذا الجهاز (مجاني، بلا إنترنت)",
        // "You"
        "You" to "أنت",
        // "Sending…"
        "Sending…" to "جارٍ الإرسال…",
        // "Web search"
        "Web search" to "البحث في الويب",
        // "Voice"
        "Voice" to "الصوت",
        // "Update Ember"
        "Update Ember" to "تحديث Ember",
        // "Get it"
        "Get it" to "احصل عليه",
        // "Not now"
        "Not now" to "ليس الآن",
        // "Checking…"
        "Checking…" to "جارٍ التحقق…",
        // "API key"
        "API key" to "مفتاح API",
        // "PC ID"
        "PC ID" to "معرّف PC",
        // "Scan a square"
        "Scan a square" to "امسح المربع ضوئيًا",
        // "Point at the square in Ember Desktop"
        "Point at the square in Ember Desktop" to "وجّه الكاميرا إلى المربع في Ember Desktop",
        // "Sign in with ChatGPT"
        "Sign in with ChatGPT" to "تسجيل الدخول باستخدام ChatGPT",
        // "Sign out"
        "Sign out" to "تسجيل الخروج",
        // "Not signed in"
        "Not signed in" to "لم يتم تسجيل الدخول",
        // "No API key"
        "No API key" to "لا يوجد مفتاح API",
        // "Nothing downloaded yet"
        "Nothing downloaded yet" to "لم يتم تنزيل أي شيء بعد",
        // "Not supported on this device"
        "Not supported on this device" to "غير مدعوم على هذا الجهاز",
        // "Download"
        "Download" to "تنزيل",
        // "Add a model by name"
        "Add a model by name" to "أضف نموذجًا بالاسم",
        // "added by name"
        "added by name" to "أُضيف بالاسم",
        // "Read replies aloud"
        "Read replies aloud" to "قراءة الردود بصوت عالٍ",
        // "No voice to read with"
        "No voice to read with" to "لا يوجد صوت للقراءة",
        // "Read aloud needs a voice."
        "Read aloud needs a voice." to "القراءة بصوت عالٍ تحتاج إلى صوت.",
        // "Every message searches first. Slower."
        "Every message searches first. Slower." to "كل رسالة تبحث أولًا. أبطأ.",
        // "Never searches. Replies show a small “Search the web” link instead."
        "Never searches. Replies show a small “Search the web” link instead." to "لا يبحث أبدًا. تعرض الردود رابط «البحث في الويب» صغيرًا بدلًا من ذلك.",
        // "Only for research questions (news, prices, facts…). Never for conversation."
        "Only for research questions (news, prices, facts…). Never for conversation." to "فقط لأسئلة البحث (الأخبار والأسعار والحقائق…). وليس للمحادثة أبدًا.",
        // "Off"
        "Off" to "إيقاف",
        // "Auto"
        "Auto" to "تلقائي",
        // "Always"
        "Always" to "دائمًا",
        // "6-digit code"
        "6-digit code" to "رمز من 6 أرقام",
        // "Verify"
        "Verify" to "تحقق",
        // "Sync"
        "Sync" to "مزامنة",
        // "Syncing…"
        "Syncing…" to "جارٍ المزامنة…",
        // "Listening…"
        "Listening…" to "جارٍ الاستماع…",
        // "Thinking…"
        "Thinking…" to "جارٍ التفكير…",
        // "Tap to interrupt"
        "Tap to interrupt" to "اضغط للمقاطعة",
        // "Edit"
        "Edit" to "تعديل",
        // "Done"
        "Done" to "تم",
        // "Refresh"
        "Refresh" to "تحديث",
        // "Couldn't reach your PC"
        "Couldn't reach your PC" to "تعذّر الوصول إلى جهاز PC الخاص بك",
        // "Open Settings"
        "Open Settings" to "فتح الإعدادات",
        // "Try again"
        "Try again" to "حاول مجددًا",
        // "Running"
        "Running" to "قيد العمل",
        // "Language"
        "Language" to "اللغة",
        // "Phone's language"
        "Phone's language" to "لغة الهاتف",
        // "Sign-in state mismatch. Try again from the app."
        "Sign-in state mismatch. Try again from the app." to "عدم تطابق حالة تسجيل الدخول. حاول مجددًا من التطبيق.",
        // "Sign-in state mismatch"
        "Sign-in state mismatch" to "عدم تطابق حالة تسجيل الدخول",
        // "No code returned"
        "No code returned" to "لم يتم إرجاع أي رمز",
        // "Recent Chats"
        "Recent Chats" to "المحادثات الأخيرة",
        // "Mixed Chats"
        "Mixed Chats" to "محادثات مختلطة",
        // "Find a chat"
        "Find a chat" to "ابحث عن محادثة",
        // "Clear"
        "Clear" to "مسح",
        // "No chats here yet."
        "No chats here yet." to "لا توجد محادثات هنا بعد.",
        // "Hide archived"
        "Hide archived" to "إخفاء المؤرشفة",
        // "Archived"
        "Archived" to "المؤرشفة",
        // "Show it in the side panel again"
        "Show it in the side panel again" to "إظهاره في اللوحة الجانبية مجددًا",
        // "Rename"
        "Rename" to "إعادة تسمية",
        // "Continue this conversation in another chat"
        "Continue this conversation in another chat" to "متابعة هذه المحادثة في محادثة أخرى",
        // "Bring back"
        "Bring back" to "استعادة",
        // "Archive"
        "Archive" to "أرشفة",
        // "Rename this chat"
        "Rename this chat" to "إعادة تسمية هذه المحادثة",
        // "Archive this chat?"
        "Archive this chat?" to "أرشفة هذه المحادثة؟",
        // "It leaves your chat lists and is kept under Archived at the bottom of its list, where you can bring it back."
        "It leaves your chat lists and is kept under Archived at the bottom of its list, where you can bring it back." to "ستغادر قوائم محادثاتك وتُحفظ ضمن المؤرشفة في أسفل قائمتها، حيث يمكنك استعادتها.",
        // "Stream error"
        "Stream error" to "خطأ في البث",
        // "Remote Ollama"
        "Remote Ollama" to "Ollama البعيد",
        // "Ollama Remote"
        "Ollama Remote" to "Ollama البعيد",
        // "Other Chats"
        "Other Chats" to "محادثات أخرى",
        // "Creating the picture"
        "Creating the picture" to "جارٍ إنشاء الصورة",
        // "Fetching"
        "Fetching" to "جارٍ الجلب",
        // "Thinking"
        "Thinking" to "جارٍ التفكير",
        // "Ember needs permission to use the microphone"
        "Ember needs permission to use the microphone" to "يحتاج Ember إلى إذن لاستخدام الميكروفون",
        // "Ember Live Chat"
        "Ember Live Chat" to "محادثة Ember المباشرة",
        // "Loading…"
        "Loading…" to "جارٍ التحميل…",
        // "Allow"
        "Allow" to "سماح",
        // "Less"
        "Less" to "أقل",
        // "Details"
        "Details" to "التفاصيل",
        // "Next: "
        "Next: " to "التالي: ",
        // "a picture"
        "a picture" to "صورة",
        // "Don't send this"
        "Don't send this" to "لا ترسل هذا",
        // "Bring in another chat…"
        "Bring in another chat…" to "أحضر محادثة أخرى…",
        // "End the conversation"
        "End the conversation" to "إنهاء المحادثة",
        // "Talk with the agent"
        "Talk with the agent" to "تحدّث مع الوكيل",
        // "Stop speaking"
        "Stop speaking" to "إيقاف التحدث",
        // "Speak"
        "Speak" to "تحدّث",
        // "Stop"
        "Stop" to "إيقاف",
        // "Bring in a chat"
        "Bring in a chat" to "إحضار محادثة",
        // "PC is Linked"
        "PC is Linked" to "تم ربط PC",
        // "Welcome to Ember"
        "Welcome to Ember" to "مرحبًا بك في Ember",
        // "Link your PC"
        "Link your PC" to "اربط جهاز PC الخاص بك",
        // "Or sign in to an AI"
        "Or sign in to an AI" to "أو سجّل الدخول إلى ذكاء اصطناعي",
        // "Choose who answers"
        "Choose who answers" to "اختر من يجيب",
        // "Close"
        "Close" to "إغلاق",
        // "Connected"
        "Connected" to "متصل",
        // "Show its models"
        "Show its models" to "عرض نماذجه",
        // "Fold its models away"
        "Fold its models away" to "طيّ نماذجه",
        // "Tick another model first: a chat needs one to answer it."
        "Tick another model first: a chat needs one to answer it." to "حدّد نموذجًا آخر أولًا: تحتاج المحادثة إلى نموذج يجيب عنها.",
        // "Answers first"
        "Answers first" to "يجيب أولًا",
        // "Use "
        "Use " to "استخدم ",
        // " only"
        " only" to " فقط",
        // "Reply mode"
        "Reply mode" to "وضع الرد",
        // "Together"
        "Together" to "معًا",
        // "All agents reply at once"
        "All agents reply at once" to "يرد جميع الوكلاء في وقت واحد",
        // "In turns"
        "In turns" to "بالتناوب",
        // "Agents respond one after another"
        "Agents respond one after another" to "يرد الوكلاء واحدًا تلو الآخر",
        // "GPT subscription"
        "GPT subscription" to "اشتراك GPT",
        // "Through your PC"
        "Through your PC" to "عبر جهاز PC الخاص بك",
        // "Take it out of this chat"
        "Take it out of this chat" to "إزالته من هذه المحادثة",
        // "Bring it in"
        "Bring it in" to "إحضاره",
        // "Search this Chat"
        "Search this Chat" to "البحث في هذه المحادثة",
        // "Previous match"
        "Previous match" to "التطابق السابق",
        // "Next match"
        "Next match" to "التطابق التالي",
        // "Assistant"
        "Assistant" to "المساعد",
        // " is thinking"
        " is thinking" to " يفكر",
        // "Branch from here"
        "Branch from here" to "تفرّع من هنا",
        // "Forward to a chat…"
        "Forward to a chat…" to "إعادة توجيه إلى محادثة…",
        // "Ember reply"
        "Ember reply" to "رد Ember",
        // "Reply"
        "Reply" to "رد",
        // "Sources ▴"
        "Sources ▴" to "المصادر ▴",
        // "  Up"
        "  Up" to "  أعلى",
        // "Use this folder"
        "Use this folder" to "استخدم هذا المجلد",
        // "Picture"
        "Picture" to "صورة",
        // "That chat is too big to carry between devices."
        "That chat is too big to carry between devices." to "هذه المحادثة كبيرة جدًا بحيث لا يمكن نقلها بين الأجهزة.",
        // "Ember chats"
        "Ember chats" to "محادثات Ember",
        // "Enter the PC ID and access code first."
        "Enter the PC ID and access code first." to "أدخل معرّف PC ورمز الوصول أولًا.",
        // "No token came back"
        "No token came back" to "لم يتم إرجاع أي رمز مميز",
        // "Couldn't verify"
        "Couldn't verify" to "تعذّر التحقق",
        // "Starting download…"
        "Starting download…" to "جارٍ بدء التنزيل…",
        // "Download failed"
        "Download failed" to "فشل التنزيل",
        // "Couldn’t reach your PC"
        "Couldn’t reach your PC" to "تعذّر الوصول إلى جهاز PC الخاص بك",
        // " · with "
        " · with " to " · مع ",
        // " is answering"
        " is answering" to " يجيب",
        // "that chat"
        "that chat" to "تلك المحادثة",
        // "a chat"
        "a chat" to "محادثة",
        // "Couldn't bring that chat in: "
        "Couldn't bring that chat in: " to "تعذّر إحضار تلك المحادثة: ",
        // "it didn't load"
        "it didn't load" to "لم تُحمَّل",
        // "Finish signing in on the ChatGPT page…"
        "Finish signing in on the ChatGPT page…" to "أكمل تسجيل الدخول في صفحة ChatGPT…",
        // "Sign-in failed"
        "Sign-in failed" to "فشل تسجيل الدخول",
        // "Almost done — switch back to Ember…"
        "Almost done — switch back to Ember…" to "اكتمل تقريبًا — عُد إلى Ember…",
        // "Could not reach auth.openai.com"
        "Could not reach auth.openai.com" to "تعذّر الوصول إلى auth.openai.com",
        // "Branched from "
        "Branched from " to "تفرّعت من ",
        // "an assistant"
        "an assistant" to "مساعد",
        // "Stopped"
        "Stopped" to "تم الإيقاف",
        // "Drawing it…"
        "Drawing it…" to "جارٍ رسمها…",
        // "\n\n(Couldn't draw the picture: "
        "\n\n(Couldn't draw the picture: " to "\n\n(تعذّر رسم الصورة: ",
        // "Stopped."
        "Stopped." to "تم الإيقاف.",
        // "Couldn't read that document"
        "Couldn't read that document" to "تعذّرت قراءة ذلك المستند",
        // "Retry"
        "Retry" to "إعادة المحاولة",
        // "Terminal & SSH"
        "Terminal & SSH" to "الطرفية و SSH",
        // "Connections and security"
        "Connections and security" to "الاتصالات والأمان",
        // "Chats and voice"
        "Chats and voice" to "المحادثات والصوت",
        // "How Ember addresses you"
        "How Ember addresses you" to "كيف يناديك Ember",
        // "Not set"
        "Not set" to "غير محدد",
        // "16 languages"
        "16 languages" to "16 لغة",
        // "Dim"
        "Dim" to "خافت",
        // "Grey"
        "Grey" to "رمادي",
        // "Black"
        "Black" to "أسود",
        // "Auto-continue"
        "Auto-continue" to "متابعة تلقائية",
        // "Continue automatically for"
        "Continue automatically for" to "المتابعة تلقائيًا لـ",
        // "continuations"
        "continuations" to "مرات متابعة",
        // "of"
        "of" to "من",
        // "Next prompt"
        "Next prompt" to "الرسالة التالية",
        // "Shown"
        "Shown" to "معروض",
        // "In memory"
        "In memory" to "في الذاكرة",
        // "Unloading…"
        "Unloading…" to "جارٍ الإخراج من الذاكرة…",
        // "Edit machine"
        "Edit machine" to "تعديل الجهاز",
        // "Add a machine…"
        "Add a machine…" to "إضافة جهاز…",
        // "Edit machines…"
        "Edit machines…" to "تعديل الأجهزة…",
        // "running"
        "running" to "يعمل",
        // "Starting ComfyUI…"
        "Starting ComfyUI…" to "جارٍ تشغيل ComfyUI…",
        // "ComfyUI isn't running on port"
        "ComfyUI isn't running on port" to "ComfyUI لا يعمل على المنفذ",
        // "Start ComfyUI"
        "Start ComfyUI" to "تشغيل ComfyUI",
        // "Quick picture"
        "Quick picture" to "صورة سريعة",
        // "Steps"
        "Steps" to "الخطوات",
        // "Describe the picture"
        "Describe the picture" to "صِف الصورة",
        // "Workflow"
        "Workflow" to "سير العمل",
        // "Model"
        "Model" to "النموذج",
        // "Resolution"
        "Resolution" to "الدقة",
        // "month"
        "month" to "شهر",
        // "Pinned"
        "Pinned" to "المثبتة",
        // "Recents"
        "Recents" to "الأحدث",
        // "Pin"
        "Pin" to "تثبيت",
        // "Unpin"
        "Unpin" to "إلغاء التثبيت",
        // "Start"
        "Start" to "ابدأ",
        // "How many times"
        "How many times" to "كم مرة",
        // "Auto mode"
        "Auto mode" to "الوضع التلقائي",
        // "Who answers first"
        "Who answers first" to "من يجيب أولاً",
        // "Creating the picture…"
        "Creating the picture…" to "جارٍ إنشاء الصورة…",
        // "Appearance"
        "Appearance" to "المظهر",
        // "Dark"
        "Dark" to "داكن",
        // "Light"
        "Light" to "فاتح",
        // "Same as phone"
        "Same as phone" to "مثل الهاتف",
        // "My agents"
        "My agents" to "وكلائي",
        // "My Remote Ollama Models"
        "My Remote Ollama Models" to "نماذج Ollama البعيدة",
        // "Chat mode"
        "Chat mode" to "وضع المحادثة",
        // "Equal"
        "Equal" to "متساوون",
        // "Every agent answers in full"
        "Every agent answers in full" to "كل وكيل يجيب بالكامل",
        // "Boss"
        "Boss" to "القائد",
        // "One agent leads, the others comment briefly"
        "One agent leads, the others comment briefly" to "وكيل يقود والبقية يعلّقون باختصار",
        // "Discussion"
        "Discussion" to "نقاش",
        // "The agents talk it over, then one reports back"
        "The agents talk it over, then one reports back" to "يتناقش الوكلاء ثم يقدّم أحدهم النتيجة",
        // "Who leads"
        "Who leads" to "من يقود",
        // "Who reports back"
        "Who reports back" to "من يقدّم النتيجة",
        // "My computers"
        "My computers" to "أجهزتي",
        // "Camera"
        "Camera" to "الكاميرا",
        // "Photos"
        "Photos" to "الصور",
        // "Files"
        "Files" to "الملفات",
        // "In use"
        "In use" to "قيد الاستخدام",
        // "Back"
        "Back" to "رجوع",
        // "Answering"
        "Answering" to "يجيب",
        // "Ember is answering…"
        "Ember is answering…" to "Ember يجيب…",
        // "Open Ember"
        "Open Ember" to "فتح Ember",
        // "Ember closed unexpectedly"
        "Ember closed unexpectedly" to "أُغلق Ember بشكل غير متوقع",
        // "App lock"
        "App lock" to "قفل التطبيق",
        // "Open Ember with a code from Google Authenticator. The backup of your settings on this phone is locked with the same secret."
        "Open Ember with a code from Google Authenticator. The backup of your settings on this phone is locked with the same secret." to "افتح Ember برمز من Google Authenticator. النسخة الاحتياطية لإعداداتك على هذا الهاتف مقفلة بالسر نفسه.",
        // "Scan this in Google Authenticator"
        "Scan this in Google Authenticator" to "امسح هذا في Google Authenticator",
        // "Your backup key"
        "Your backup key" to "مفتاح النسخة الاحتياطية",
        // "Keep it somewhere safe: with it, or Google Authenticator's export, your settings come back after reinstalling Ember."
        "Keep it somewhere safe: with it, or Google Authenticator's export, your settings come back after reinstalling Ember." to "احفظه في مكان آمن: به، أو بتصدير Google Authenticator، تعود إعداداتك بعد إعادة تثبيت Ember.",
        // "Code from Google Authenticator"
        "Code from Google Authenticator" to "رمز من Google Authenticator",
        // "Turn on"
        "Turn on" to "تشغيل",
        // "Turn off"
        "Turn off" to "إيقاف",
        // "That code isn't right"
        "That code isn't right" to "هذا الرمز غير صحيح",
        // "Unlock"
        "Unlock" to "فتح القفل",
        // "Ember is locked"
        "Ember is locked" to "Ember مقفل",
        // "Unlock your backup"
        "Unlock your backup" to "افتح نسختك الاحتياطية",
        // "Type your backup key, or scan the export from Google Authenticator (Transfer accounts, then Export)."
        "Type your backup key, or scan the export from Google Authenticator (Transfer accounts, then Export)." to "اكتب مفتاح النسخة الاحتياطية، أو امسح التصدير من Google Authenticator (نقل الحسابات ثم تصدير).",
        // "Backup key"
        "Backup key" to "مفتاح النسخة الاحتياطية",
        // "Scan from Google Authenticator"
        "Scan from Google Authenticator" to "المسح من Google Authenticator",
        // "Choose where to keep the backup"
        "Choose where to keep the backup" to "اختر مكان حفظ النسخة الاحتياطية",
        // "Open Documents and tap Use this folder."
        "Open Documents and tap Use this folder." to "افتح المستندات واضغط استخدام هذا المجلد.",
        // "That key doesn't open this backup"
        "That key doesn't open this backup" to "هذا المفتاح لا يفتح هذه النسخة",
        // "Agent:"
        "Agent:" to "الوكيل:",
        // "Add new computer"
        "Add new computer" to "إضافة حاسوب جديد",
        // "Summary"
        "Summary" to "ملخص",
        // "Add a server first: Settings → Devices & Remote → My remote machines"
        "Add a server first: Settings → Devices & Remote → My remote machines" to "أضف خادمًا أولاً: الإعدادات ← الأجهزة والتحكم عن بعد ← أجهزتي البعيدة",
        // "Ollama on"
        "Ollama on" to "Ollama يعمل",
        // "Ollama off"
        "Ollama off" to "Ollama متوقف",
        // "Stop Ollama"
        "Stop Ollama" to "إيقاف Ollama",
        // "Start Ollama"
        "Start Ollama" to "تشغيل Ollama",
        // "No Ollama models on it"
        "No Ollama models on it" to "لا توجد نماذج Ollama عليه",
        // "Update Ember on that computer to start and stop Ollama from here"
        "Update Ember on that computer to start and stop Ollama from here" to "حدّث Ember على ذلك الحاسوب لتشغيل Ollama وإيقافه من هنا",
        // "Couldn't copy"
        "Couldn't copy" to "تعذّر النسخ",
        // "Messages"
        "Messages" to "الرسائل",
        // "Replies in your chats while Ember isn't open"
        "Replies in your chats while Ember isn't open" to "الردود في محادثاتك عندما لا يكون Ember مفتوحًا",
        // "Notifications"
        "Notifications" to "الإشعارات",
        // "Sound, vibration and pop-ups for messages"
        "Sound, vibration and pop-ups for messages" to "الصوت والاهتزاز والنوافذ المنبثقة للرسائل",
        // "New chat on"
        "New chat on" to "محادثة جديدة على",
        // "Only text files (like .md, .txt or code) can go in this chat for now."
        "Only text files (like .md, .txt or code) can go in this chat for now." to "يمكن إرسال الملفات النصية فقط (مثل \u200e.md و\u200e.txt أو الشيفرة) في هذه المحادثة حاليًا.",
        // "Remove"
        "Remove" to "إزالة",
        // "Linked computers"
        "Linked computers" to "الحواسيب المرتبطة",
        // "None linked yet"
        "None linked yet" to "لا يوجد حاسوب مرتبط بعد",
        // "My devices"
        "My devices" to "أجهزتي",
        // "Phones, tablets and browsers"
        "Phones, tablets and browsers" to "الهواتف والأجهزة اللوحية والمتصفحات",
        // "Remote access"
        "Remote access" to "الوصول عن بعد",
        // "machines"
        "machines" to "أجهزة",
        // "On"
        "On" to "مفعّل",
        // "What Ember remembers about you"
        "What Ember remembers about you" to "ما يتذكره Ember عنك",
        // "Three ideas under the last reply · one small extra request each"
        "Three ideas under the last reply · one small extra request each" to "ثلاث أفكار تحت آخر رد · طلب إضافي صغير في كل مرة",
        // "Through your own PC"
        "Through your own PC" to "عبر حاسوبك الخاص",
        // "Link this device to your PC first"
        "Link this device to your PC first" to "اربط هذا الجهاز بحاسوبك أولاً",
        // "In step with your PC"
        "In step with your PC" to "متزامن مع حاسوبك",
        // "Plain text files you can copy off the phone"
        "Plain text files you can copy off the phone" to "ملفات نصية يمكنك نسخها من الهاتف",
        // "Record it, play it, filter other speakers"
        "Record it, play it, filter other speakers" to "سجّله واستمع إليه وصفِّ الأصوات الأخرى",
        // "Reads each reply as it finishes"
        "Reads each reply as it finishes" to "يقرأ كل رد عند انتهائه",
        // "A voice for each agent"
        "A voice for each agent" to "صوت لكل وكيل",
        // "Your logins"
        "Your logins" to "بيانات دخولك",
        // "Copy and bring back your keys and sign-ins"
        "Copy and bring back your keys and sign-ins" to "انسخ مفاتيحك وتسجيلات دخولك واستعدها",
        // "WhatsApp context"
        "WhatsApp context" to "سياق واتساب",
        // "One more step: turn on Ember: WhatsApp chats under Accessibility"
        "One more step: turn on Ember: WhatsApp chats under Accessibility" to "خطوة أخرى: فعّل Ember: محادثات واتساب في إمكانية الوصول",
        // "Knows who you mean from your WhatsApp chat list, on this phone only"
        "Knows who you mean from your WhatsApp chat list, on this phone only" to "يعرف من تقصد من قائمة محادثات واتساب، على هذا الهاتف فقط",
        // "Swapping chats with your PC…"
        "Swapping chats with your PC…" to "تبادل المحادثات مع حاسوبك…",
        // "Signed in"
        "Signed in" to "تم تسجيل الدخول",
        // "models"
        "models" to "نماذج",
        // "Offline AI models"
        "Offline AI models" to "نماذج ذكاء اصطناعي دون اتصال",
        // "Installed"
        "Installed" to "مثبّت",
        // "Defaults"
        "Defaults" to "الافتراضيات",
        // "Computers"
        "Computers" to "الحواسيب",
        // "AI & Models"
        "AI & Models" to "الذكاء الاصطناعي والنماذج",
        // "Devices & Remote"
        "Devices & Remote" to "الأجهزة والتحكم عن بعد",
        // "Chats & History"
        "Chats & History" to "المحادثات والسجل",
        // "History, sync, text copies and suggestions"
        "History, sync, text copies and suggestions" to "السجل والمزامنة والنسخ النصية والاقتراحات",
        // "Voice & Audio"
        "Voice & Audio" to "الصوت",
        // "Your voice, reading aloud and agent voices"
        "Your voice, reading aloud and agent voices" to "صوتك والقراءة بصوت عالٍ وأصوات الوكلاء",
        // "Personalization"
        "Personalization" to "التخصيص",
        // "Privacy & Security"
        "Privacy & Security" to "الخصوصية والأمان",
        // "Your logins and permissions"
        "Your logins and permissions" to "بيانات الدخول والأذونات",
        // "About Ember"
        "About Ember" to "حول Ember",
        // "Connections"
        "Connections" to "الاتصالات",
        // "Add a machine"
        "Add a machine" to "إضافة جهاز",
        // "No machines yet."
        "No machines yet." to "لا توجد أجهزة بعد.",
        // "User"
        "User" to "المستخدم",
        // "Address"
        "Address" to "العنوان",
        // "Port"
        "Port" to "المنفذ",
        // "My remote machines"
        "My remote machines" to "أجهزتي البعيدة",
        // "No Linux machines yet"
        "No Linux machines yet" to "لا توجد أجهزة Linux بعد",
        // "Another"
        "Another" to "آخر",
        // " and "
        " and " to " و ",
        // "That document is too big to send (40 MB at most)"
        "That document is too big to send (40 MB at most)" to "هذا المستند كبير جدًا للإرسال (40 ميغابايت كحد أقصى)",
        // "I need permission to see your contacts. Allow it, then ask me again."
        "I need permission to see your contacts. Allow it, then ask me again." to "أحتاج إلى إذن لرؤية جهات اتصالك. اسمح بذلك ثم اطلب مني مجددًا.",
        // "That's everyone I found. I won't call."
        "That's everyone I found. I won't call." to "هذا كل من وجدتهم. لن أتصل.",
        // "Okay, I won't call."
        "Okay, I won't call." to "حسنًا، لن أتصل.",
        // Asks to update Ember Desktop on the PC
        "Your PC needs a newer Ember Desktop for this. Update it from embermobile.app." to "يحتاج جهاز PC الخاص بك إلى إصدار أحدث من Ember Desktop لهذا. حدّثه من desktop-updates.example.",
        // "just now"
        "just now" to "الآن",
        // "My Devices"
        "My Devices" to "أجهزتي",
        // "Phones, tablets and browsers that can reach your PC."
        "Phones, tablets and browsers that can reach your PC." to "الهواتف والأجهزة اللوحية والمتصفحات التي يمكنها الوصول إلى جهاز PC الخاص بك.",
        // "Link a PC first, and the devices using it show up here."
        "Link a PC first, and the devices using it show up here." to "اربط جهاز PC أولًا، وستظهر هنا الأجهزة التي تستخدمه.",
        // "Nothing else is linked yet."
        "Nothing else is linked yet." to "لا شيء آخر مرتبط بعد.",
        // "Last used "
        "Last used " to "آخر استخدام ",
        // "Unlink"
        "Unlink" to "إلغاء الربط",
        // "This phone has no speech recognition installed"
        "This phone has no speech recognition installed" to "لم يتم تثبيت التعرف على الكلام على هذا الهاتف",
        // "Couldn't start listening"
        "Couldn't start listening" to "تعذّر بدء الاستماع",
        // "Forward to a chat"
        "Forward to a chat" to "إعادة توجيه إلى محادثة",
        // " OR "
        " OR " to " أو ",
        // "Share picture"
        "Share picture" to "مشاركة الصورة",
        // "My Pictures"
        "My Pictures" to "صوري",
        // "Pictures you send in chats will show up here."
        "Pictures you send in chats will show up here." to "ستظهر هنا الصور التي ترسلها في المحادثات.",
        // "Pictures the models create will show up here."
        "Pictures the models create will show up here." to "ستظهر هنا الصور التي تنشئها النماذج.",
        // "Show all pictures (allow photo access)"
        "Show all pictures (allow photo access)" to "عرض كل الصور (السماح بالوصول إلى الصور)",
        // "Some pictures may be hidden — allow photo access to see them all"
        "Some pictures may be hidden — allow photo access to see them all" to "قد تكون بعض الصور مخفية — اسمح بالوصول إلى الصور لرؤيتها كلها",
        // "Android won't let Ember delete this one. Delete it from your gallery app."
        "Android won't let Ember delete this one. Delete it from your gallery app." to "لا يسمح Android لـ Ember بحذف هذه الصورة. احذفها من تطبيق المعرض.",
        // "Couldn't read the created image"
        "Couldn't read the created image" to "تعذّرت قراءة الصورة المُنشأة",
        // "Couldn't read that image"
        "Couldn't read that image" to "تعذّرت قراءة تلك الصورة",
        // "Saved"
        "Saved" to "تم الحفظ",
        // "Couldn't save"
        "Couldn't save" to "تعذّر الحفظ",
        // "Saved to Downloads/Ember"
        "Saved to Downloads/Ember" to "تم الحفظ في Downloads/Ember",
        // "Cancelled"
        "Cancelled" to "تم الإلغاء",
        // "Small · Qwen3 1.7B"
        "Small · Qwen3 1.7B" to "صغير · Qwen3 1.7B",
        // "Better answers. Best on phones/tablets from the last few years."
        "Better answers. Best on phones/tablets from the last few years." to "إجابات أفضل. الأنسب للهواتف والأجهزة اللوحية في السنوات الأخيرة.",
        // "Tiny · Qwen3 0.6B"
        "Tiny · Qwen3 0.6B" to "صغير جدًا · Qwen3 0.6B",
        // "Faster, works on older devices, less smart."
        "Faster, works on older devices, less smart." to "أسرع ويعمل على الأجهزة القديمة، لكنه أقل ذكاءً.",
        // "Couldn't save the model"
        "Couldn't save the model" to "تعذّر حفظ النموذج",
        // "(sent a picture)"
        "(sent a picture)" to "(أرسل صورة)",
        // "The on-device model hit an error. Try a new chat or the Tiny model."
        "The on-device model hit an error. Try a new chat or the Tiny model." to "حدث خطأ في النموذج على الجهاز. جرّب محادثة جديدة أو النموذج الصغير جدًا.",
        // "Waiting for ChatGPT sign-in…"
        "Waiting for ChatGPT sign-in…" to "بانتظار تسجيل الدخول إلى ChatGPT…",
        // "Continue this conversation in"
        "Continue this conversation in" to "متابعة هذه المحادثة في",
        // "Send the whole conversation?"
        "Send the whole conversation?" to "إرسال المحادثة كاملة؟",
        // "Bring back your logins?"
        "Bring back your logins?" to "استعادة حسابات تسجيل دخولك؟",
        // "hidden folder in Documents. Open Documents, tap Use this folder, and everything comes back."
        "hidden folder in Documents. Open Documents, tap Use this folder, and everything comes back." to "مجلد مخفي ضمن Documents. افتح Documents، واضغط استخدام هذا المجلد، وسيعود كل شيء.",
        // "Open Documents"
        "Open Documents" to "فتح Documents",
        // "Start fresh"
        "Start fresh" to "البدء من جديد",
        // "Hide the menu"
        "Hide the menu" to "إخفاء القائمة",
        // "Filter by date"
        "Filter by date" to "التصفية حسب التاريخ",
        // "Clear date filter"
        "Clear date filter" to "مسح تصفية التاريخ",
        // "My pictures"
        "My pictures" to "صوري",
        // "Open the full list"
        "Open the full list" to "فتح القائمة الكاملة",
        // "PC connected"
        "PC connected" to "PC متصل",
        // "PC not connected"
        "PC not connected" to "PC غير متصل",
        // "Checking your PC…"
        "Checking your PC…" to "جارٍ فحص جهاز PC الخاص بك…",
        // "Synced "
        "Synced " to "تمت المزامنة ",
        // "Not synced"
        "Not synced" to "غير متزامن",
        // "Not synced yet"
        "Not synced yet" to "لم تتم المزامنة بعد",
        // "Remove from list"
        "Remove from list" to "إزالة من القائمة",
        // "Sign in first"
        "Sign in first" to "سجّل الدخول أولًا",
        // "Your PC"
        "Your PC" to "جهاز PC الخاص بك",
        // "Add another AI agent"
        "Add another AI agent" to "أضف وكيل ذكاء اصطناعي آخر",
        // "No internet connection."
        "No internet connection." to "لا يوجد اتصال بالإنترنت.",
        // "Your PC didn’t answer in time."
        "Your PC didn’t answer in time." to "لم يرد جهاز PC الخاص بك في الوقت المناسب.",
        // "Couldn’t reach your PC."
        "Couldn’t reach your PC." to "تعذّر الوصول إلى جهاز PC الخاص بك.",
        // "Your PC isn’t online."
        "Your PC isn’t online." to "جهاز PC الخاص بك غير متصل بالإنترنت.",
        // "Something went wrong."
        "Something went wrong." to "حدث خطأ ما.",
        // "Watching your chats"
        "Watching your chats" to "مراقبة محادثاتك",
        // "Go to the newest message"
        "Go to the newest message" to "الانتقال إلى أحدث رسالة",
        // "Search All Chats"
        "Search All Chats" to "البحث في كل المحادثات",
        // "Search your chats"
        "Search your chats" to "ابحث في محادثاتك",
        // "No chats yet."
        "No chats yet." to "لا توجد محادثات بعد.",
        // "Show Less"
        "Show Less" to "عرض أقل",
        // "Show All "
        "Show All " to "عرض الكل ",
        // "Brought back. Close Ember and open it again to use them."
        "Brought back. Close Ember and open it again to use them." to "تمت الاستعادة. أغلق Ember وافتحه مجددًا لاستخدامها.",
        // "No Ember copy in that folder. Pick Documents."
        "No Ember copy in that folder. Pick Documents." to "لا توجد نسخة من Ember في ذلك المجلد. اختر Documents.",
        // "Your logins, kept on this phone"
        "Your logins, kept on this phone" to "حسابات تسجيل دخولك، محفوظة على هذا الهاتف",
        // "in Documents whenever Ember opens, so reinstalling it doesn’t lose them."
        "in Documents whenever Ember opens, so reinstalling it doesn’t lose them." to "ضمن Documents كلما فُتح Ember، فلا تضيع عند إعادة تثبيته.",
        // "Copied just now."
        "Copied just now." to "تم النسخ الآن.",
        // "Couldn’t write the copy."
        "Couldn’t write the copy." to "تعذّرت كتابة النسخة.",
        // "Copy now"
        "Copy now" to "انسخ الآن",
        // "Bring them back"
        "Bring them back" to "استعدها",
        // "Link"
        "Link" to "ربط",
        // "Suggested replies"
        "Suggested replies" to "ردود مقترحة",
        // "Same chats on all my devices"
        "Same chats on all my devices" to "المحادثات نفسها على كل أجهزتي",
        // "Keep a text copy of every chat"
        "Keep a text copy of every chat" to "احتفظ بنسخة نصية من كل محادثة",
        // "Your name"
        "Your name" to "اسمك",
        // "What the agents call you in a chat with more than one of them."
        "What the agents call you in a chat with more than one of them." to "الاسم الذي ينادونك به الوكلاء في محادثة تضم أكثر من وكيل.",
        // "Web search for AIs that can't search"
        "Web search for AIs that can't search" to "البحث في الويب للذكاء الاصطناعي الذي لا يستطيع البحث",
        // "Name"
        "Name" to "الاسم",
        // "Save"
        "Save" to "حفظ",
        // "Install Ember Desktop on your PC. Its window shows one code to type here. Works from anywhere."
        "Install Ember Desktop on your PC. Its window shows one code to type here. Works from anywhere." to "ثبّت Ember Desktop على جهاز PC الخاص بك. تعرض نافذته رمزًا واحدًا لتكتبه هنا. يعمل من أي مكان.",
        // "Your Ember code"
        "Your Ember code" to "رمز Ember الخاص بك",
        // "Sign in"
        "Sign in" to "تسجيل الدخول",
        // "Day "
        "Day " to "اليوم ",
        // "Link to your PC"
        "Link to your PC" to "الربط بجهاز PC الخاص بك",
        // "Linked to "
        "Linked to " to "مرتبط بـ ",
        // " · scan again to link a different PC."
        " · scan again to link a different PC." to " · امسح مجددًا لربط جهاز PC مختلف.",
        // "Scan the square in Ember Desktop to link this "
        "Scan the square in Ember Desktop to link this " to "امسح المربع في Ember Desktop لربط هذا ",
        // "Type the code instead"
        "Type the code instead" to "اكتب الرمز بدلًا من ذلك",
        // "Your PCs"
        "Your PCs" to "أجهزة PC الخاصة بك",
        // "Forget"
        "Forget" to "نسيان",
        // "Two-step: this phone is verified. Only needed again if Ember Desktop removes it."
        "Two-step: this phone is verified. Only needed again if Ember Desktop removes it." to "التحقق بخطوتين: تم التحقق من هذا الهاتف. لن يُطلب مجددًا إلا إذا أزاله Ember Desktop.",
        // "Two-step (only if it's on in Ember Desktop): enter the 6-digit code from your authenticator app."
        "Two-step (only if it's on in Ember Desktop): enter the 6-digit code from your authenticator app." to "التحقق بخطوتين (فقط إذا كان مفعّلًا في Ember Desktop): أدخل الرمز المكوّن من 6 أرقام من تطبيق المصادقة.",
        // "Download over Wi-Fi only"
        "Download over Wi-Fi only" to "التنزيل عبر Wi-Fi فقط",
        // "Waits for Wi-Fi instead of using mobile data."
        "Waits for Wi-Fi instead of using mobile data." to "ينتظر توفر Wi-Fi بدلًا من استخدام بيانات الجوال.",
        // "Add your "
        "Add your " to "أضف ",
        // "↻ Refresh"
        "↻ Refresh" to "↻ تحديث",
        // "Add one by name"
        "Add one by name" to "أضف واحدًا بالاسم",
        // "exact name"
        "exact name" to "الاسم الدقيق",
        // "Agent voices"
        "Agent voices" to "أصوات الوكلاء",
        // "Couldn't reach"
        "Couldn't reach" to "تعذّر الوصول إلى",
        // "Recent"
        "Recent" to "الأخيرة",
        // "Connected computers"
        "Connected computers" to "أجهزة الكمبيوتر المتصلة",
        // "Manage"
        "Manage" to "إدارة",
        // "All devices connected"
        "All devices connected" to "جميع الأجهزة متصلة",
        // "Gallery"
        "Gallery" to "المعرض",
        // "No pictures in this chat yet."
        "No pictures in this chat yet." to "لا توجد صور في هذه المحادثة بعد.",
        // "A model running on this computer"
        "A model running on this computer" to "نموذج يعمل على هذا الكمبيوتر",
        // "A model running on that computer"
        "A model running on that computer" to "نموذج يعمل على ذلك الكمبيوتر",
        // "This PC"
        "This PC" to "هذا الكمبيوتر",
        // "Browser jobs to approve"
        "Browser jobs to approve" to "مهام المتصفح بانتظار الموافقة",
        // "An agent wants to use your browser"
        "An agent wants to use your browser" to "يريد وكيل استخدام متصفحك",
        // "Sites"
        "Sites" to "المواقع",
        // "It may"
        "It may" to "يمكنه",
        // "Time limit"
        "Time limit" to "المهلة",
        // "minutes"
        "minutes" to "دقيقة",
        // "Credits"
        "Credits" to "الأرصدة",
        // "Downloads"
        "Downloads" to "التنزيلات",
        // "Approve"
        "Approve" to "موافقة",
        // "Block"
        "Block" to "حظر",
        // "Computer"
        "Computer" to "الكمبيوتر",
        // "Unified memory"
        "Unified memory" to "الذاكرة الموحدة",
        // "GPU temperature"
        "GPU temperature" to "حرارة وحدة الرسوميات",
        // "GPU power"
        "GPU power" to "طاقة وحدة الرسوميات",
        // "GPU fans"
        "GPU fans" to "مراوح وحدة الرسوميات",
        // "Disk"
        "Disk" to "القرص",
        // "Workspace"
        "Workspace" to "مساحة العمل",
        // "Chats"
        "Chats" to "المحادثات",
        // "Devices & connections"
        "Devices & connections" to "الأجهزة والاتصالات",
        // "Providers & local models"
        "Providers & local models" to "المزوّدون والنماذج المحلية",
        // "Shells & remote sessions"
        "Shells & remote sessions" to "الطرفيات والجلسات البعيدة",
        // "Images & generations"
        "Images & generations" to "الصور والإنشاءات",
        // "My chats"
        "My chats" to "محادثاتي",
        // "Choose which chats show in the side menu"
        "Choose which chats show in the side menu" to "اختر المحادثات التي تظهر في القائمة الجانبية",
        // "No chats yet"
        "No chats yet" to "لا توجد محادثات بعد",
        // "your PC"
        "your PC" to "جهازك",
        // "In a chat with several agents, each speaks in its own voice."
        "In a chat with several agents, each speaks in its own voice." to "في محادثة تضم عدة وكلاء، يتحدث كل منهم بصوته الخاص.",
        // "Default"
        "Default" to "الافتراضي",
        // "Update"
        "Update" to "تحديث",
        // "Pause"
        "Pause" to "إيقاف مؤقت",
        // "Play"
        "Play" to "تشغيل",
        // "Save as MP3"
        "Save as MP3" to "حفظ بصيغة MP3",
        // "Close the player"
        "Close the player" to "إغلاق المشغّل",
        // "This device has no built-in voice."
        "This device has no built-in voice." to "لا يحتوي هذا الجهاز على صوت مدمج.",
        // "This device's voice isn't installed for your language."
        "This device's voice isn't installed for your language." to "صوت هذا الجهاز غير مثبّت للغتك.",
        // "Install voice data for your language"
        "Install voice data for your language" to "تثبيت بيانات الصوت للغتك",
        // "Install Google's voice (Play Store)"
        "Install Google's voice (Play Store)" to "تثبيت صوت Google (Play Store)",
        // "Couldn't make the audio."
        "Couldn't make the audio." to "تعذّر إنشاء الصوت.",
        // "Nothing to save yet."
        "Nothing to save yet." to "لا يوجد ما يمكن حفظه بعد.",
        // "This build can't write MP3s."
        "This build can't write MP3s." to "هذا الإصدار لا يستطيع كتابة ملفات MP3.",
        // "Couldn't make the file."
        "Couldn't make the file." to "تعذّر إنشاء الملف.",
        // "Couldn't make the MP3."
        "Couldn't make the MP3." to "تعذّر إنشاء ملف MP3.",
        // "Couldn't save it to Downloads."
        "Couldn't save it to Downloads." to "تعذّر الحفظ في Downloads.",
        // "Your voice"
        "Your voice" to "صوتك",
        // "Your voice has been recorded so you can be identified. Check that the recording is good in Settings."
        "Your voice has been recorded so you can be identified. Check that the recording is good in Settings." to "تم تسجيل صوتك حتى يمكن التعرّف عليك. تحقّق من جودة التسجيل في الإعدادات.",
        // "Re-record"
        "Re-record" to "إعادة التسجيل",
        // "Record"
        "Record" to "تسجيل",
        // "Only listen to my voice"
        "Only listen to my voice" to "الاستماع إلى صوتي فقط",
        // "Agents playing, the TV and other people are ignored."
        "Agents playing, the TV and other people are ignored." to "يتم تجاهل أصوات الوكلاء أثناء التشغيل والتلفاز والأشخاص الآخرين.",
        // "Read this aloud:"
        "Read this aloud:" to "اقرأ هذا بصوت عالٍ:",
        // "The quick brown fox jumps over the lazy dog, and my voice is the one Ember listens to."
        "The quick brown fox jumps over the lazy dog, and my voice is the one Ember listens to." to "الثعلب البني السريع يقفز فوق الكلب الكسول، وصوتي هو الذي يستمع إليه Ember.",
        // "Recording…"
        "Recording…" to "جارٍ التسجيل…",
        // "Didn't hear enough. Try again."
        "Didn't hear enough. Try again." to "لم يُسمع ما يكفي. حاول مرة أخرى.",
        // "Not recorded yet. The first sentence you say to Ember becomes your voice sample."
        "Not recorded yet. The first sentence you say to Ember becomes your voice sample." to "لم يُسجَّل بعد. أول جملة تقولها لـ Ember ستصبح عيّنة صوتك.",
        // "Play it to check the recording is good. If it isn't, re-record."
        "Play it to check the recording is good. If it isn't, re-record." to "شغّله للتأكد من جودة التسجيل. إن لم يكن جيدًا، أعد التسجيل.",
        // "Needs Android 13 or newer."
        "Needs Android 13 or newer." to "يتطلب Android 13 أو أحدث.",
        // "%s d ago"
        "%s d ago" to "قبل %s ي",
        // "%s days ago"
        "%s days ago" to "قبل %s يوم",
        // "%s downloaded"
        "%s downloaded" to "تم تنزيل %s",
        // "%s h ago"
        "%s h ago" to "قبل %s س",
        // "%s hours ago"
        "%s hours ago" to "قبل %s ساعة",
        // "%s min ago"
        "%s min ago" to "قبل %s د",
        // "%s minutes ago"
        "%s minutes ago" to "قبل %s دقيقة",
        // "%s's PC"
        "%s's PC" to "كمبيوتر %s",
        // "1 day ago"
        "1 day ago" to "قبل يوم",
        // "1 hour ago"
        "1 hour ago" to "قبل ساعة",
        // "1 minute ago"
        "1 minute ago" to "قبل دقيقة",
        // "Call it %s"
        "Call it %s" to "سمِّه %s",
        // "ChatGPT user"
        "ChatGPT user" to "مستخدم ChatGPT",
        // "Code"
        "Code" to "الرمز",
        // "Couldn't send that: %s"
        "Couldn't send that: %s" to "تعذّر الإرسال: %s",
        // "Every message in this chat will be put into “%s”, ready for you to send. It can be a lot of text."
        "Every message in this chat will be put into “%s”, ready for you to send. It can be a lot of text." to "ستوضع كل رسائل هذه المحادثة في “%s”، جاهزة لترسلها. قد يكون النص طويلًا.",
        // "Generate a key for this phone"
        "Generate a key for this phone" to "إنشاء مفتاح لهذا الهاتف",
        // "Give %s a friendlier name?"
        "Give %s a friendlier name?" to "هل تريد إعطاء %s اسمًا أسهل؟",
        // "Last used %s"
        "Last used %s" to "آخر استخدام: %s",
        // "Leave it empty to use the computer's own name."
        "Leave it empty to use the computer's own name." to "اتركه فارغًا لاستخدام اسم الكمبيوتر نفسه.",
        // "Linked to %s · scan again to link a different PC."
        "Linked to %s · scan again to link a different PC." to "مرتبط بـ %s · امسح مجددًا لربط كمبيوتر آخر.",
        // "Message %s"
        "Message %s" to "رسالة إلى %s",
        // "Name this computer"
        "Name this computer" to "سمِّ هذا الكمبيوتر",
        // "Not synced · last synced %s"
        "Not synced · last synced %s" to "غير متزامن · آخر مزامنة %s",
        // "Ready — pick “%s” from the list at the top of a chat."
        "Ready — pick “%s” from the list at the top of a chat." to "جاهز: اختر “%s” من القائمة أعلى المحادثة.",
        // "Reset key"
        "Reset key" to "إعادة تعيين المفتاح",
        // "Run \"ember code\" on the machine, then add it under Link with Type the code instead."
        "Run \"ember code\" on the machine, then add it under Link with Type the code instead." to "شغّل \"ember code\" على الجهاز، ثم أضفه من ربط باختيار اكتب الرمز.",
        // "Saved to Downloads/ember/audio as %s"
        "Saved to Downloads/ember/audio as %s" to "حُفظ في Downloads/ember/audio باسم %s",
        // "Saved to gallery · %s"
        "Saved to gallery · %s" to "حُفظت في المعرض · %s",
        // "Search %s AI agents"
        "Search %s AI agents" to "ابحث في %s من وكلاء الذكاء الاصطناعي",
        // "Show All %s"
        "Show All %s" to "عرض الكل (%s)",
        // "Signed in as %s"
        "Signed in as %s" to "تم تسجيل الدخول باسم %s",
        // "Sources (%s) ▾"
        "Sources (%s) ▾" to "المصادر (%s) ▾",
        // "Switched to"
        "Switched to" to "تم التبديل إلى",
        // "Synced %s"
        "Synced %s" to "تمت المزامنة %s",
        // "Synced · PC %s"
        "Synced · PC %s" to "تمت المزامنة · الكمبيوتر %s",
        // "Terminal"
        "Terminal" to "الطرفية",
        // "This phone"
        "This phone" to "هذا الهاتف",
        // "This phone is verified."
        "This phone is verified." to "تم التحقق من هذا الهاتف.",
        // "This phone's public key — add it to ~/.ssh/authorized_keys on the PC:"
        "This phone's public key — add it to ~/.ssh/authorized_keys on the PC:" to "المفتاح العام لهذا الهاتف — أضفه إلى ~/.ssh/authorized_keys على الكمبيوتر:",
        // "This tablet"
        "This tablet" to "هذا الجهاز اللوحي",
        // "This tablet is verified."
        "This tablet is verified." to "تم التحقق من هذا الجهاز اللوحي.",
        // "This workflow can't be run from Ember: %s"
        "This workflow can't be run from Ember: %s" to "لا يمكن تشغيل سير العمل هذا من Ember: %s",
        // "Windows PC"
        "Windows PC" to "كمبيوتر بنظام Windows",
        // "You have %d computers named %s. Rename them?"
        "You have %d computers named %s. Rename them?" to "لديك %d أجهزة باسم %s. هل تريد إعادة تسميتها؟",
        // "…and %s more — search to find them."
        "…and %s more — search to find them." to "…و%s أخرى: ابحث للعثور عليها.",
        // "The phone ran out of memory for that."
        "The phone ran out of memory for that." to "نفدت ذاكرة الهاتف لهذا الأمر.",
        // "Not allowed. Sign in again in Settings."
        "Not allowed. Sign in again in Settings." to "غير مسموح. سجّل الدخول مجددًا من الإعدادات.",
        // "Too many requests right now. Wait a moment and try again."
        "Too many requests right now. Wait a moment and try again." to "طلبات كثيرة جدًا الآن. انتظر قليلًا ثم حاول مجددًا.",
        // "The service had a problem. Try again in a moment."
        "The service had a problem. Try again in a moment." to "واجهت الخدمة مشكلة. حاول مجددًا بعد قليل.",
        // "Couldn't load the list."
        "Couldn't load the list." to "تعذّر تحميل القائمة.",
        // "%s didn't finish downloading. Tap Download to resume."
        "%s didn't finish downloading. Tap Download to resume." to "لم يكتمل تنزيل %s. اضغط تنزيل للاستئناف.",
        // "Couldn't bring that chat in: %s"
        "Couldn't bring that chat in: %s" to "تعذّر جلب تلك المحادثة: %s",
        // "Couldn't draw the picture: %s"
        "Couldn't draw the picture: %s" to "تعذّر رسم الصورة: %s",
        // "OpenAI no longer offers %s with a ChatGPT sign-in. Pick another GPT model in My agents."
        "OpenAI no longer offers %s with a ChatGPT sign-in. Pick another GPT model in My agents." to "لم تعد OpenAI تقدّم %s مع تسجيل الدخول عبر ChatGPT. اختر نموذج GPT آخر من وكلائي.",
        // "ComfyUI didn't start."
        "ComfyUI didn't start." to "لم يبدأ ComfyUI.",
        // "Sign-in didn't finish. Try again."
        "Sign-in didn't finish. Try again." to "لم يكتمل تسجيل الدخول. حاول مجددًا.",
        // "%s isn't downloaded. Download it in Settings → On this device."
        "%s isn't downloaded. Download it in Settings → On this device." to "لم يتم تنزيل %s. نزّله من الإعدادات → على هذا الجهاز.",
        // "Couldn't load %s. The device may be low on memory."
        "Couldn't load %s. The device may be low on memory." to "تعذّر تحميل %s. قد تكون ذاكرة الجهاز منخفضة.",
        // "The download didn't finish. Try again."
        "The download didn't finish. Try again." to "لم يكتمل التنزيل. حاول مجددًا.",
        // "Scan the square in Ember Desktop to link this tablet."
        "Scan the square in Ember Desktop to link this tablet." to "امسح المربع في Ember Desktop لربط هذا الجهاز اللوحي.",
        // "Scan the square in Ember Desktop to link this phone."
        "Scan the square in Ember Desktop to link this phone." to "امسح المربع في Ember Desktop لربط هذا الهاتف.",
        // "Open a terminal on %s"
        "Open a terminal on %s" to "فتح طرفية على %s",
        // "About"
        "About" to "حول",
        // "About Ember Free"
        "About Ember Free" to "حول Ember Free",
        // "Version %s · open source"
        "Version %s · open source" to "الإصدار %s · مفتوح المصدر",
        // "Version %s"
        "Version %s" to "الإصدار %s",
        // "Ember Free is open source, released under the Apache License 2.0. Anyone may use, change and share its code under that licence."
        "Ember Free is open source, released under the Apache License 2.0. Anyone may use, change and share its code under that licence." to "Ember Free مفتوح المصدر، وصادر بموجب Apache License 2.0. يمكن لأي شخص استخدام شيفرته وتعديلها ومشاركتها وفق هذا الترخيص.",
        // "It also uses these open-source projects:"
        "It also uses these open-source projects:" to "ويستخدم أيضًا هذه المشاريع مفتوحة المصدر:",
        // "llama.cpp (MIT licence)\nsherpa-onnx (Apache License 2.0)\nLAME MP3 encoder (LGPL)"
        "llama.cpp (MIT licence)\nsherpa-onnx (Apache License 2.0)\nLAME MP3 encoder (LGPL)" to "llama.cpp (ترخيص MIT)\nsherpa-onnx (Apache License 2.0)\nمُرمِّز LAME MP3 (LGPL)",
        // "Couldn't open the camera"
        "Couldn't open the camera" to "تعذّر فتح الكاميرا",
        // "Ember needs the camera for that: allow it in Android's settings for Ember"
        "Ember needs the camera for that: allow it in Android's settings for Ember" to "يحتاج Ember إلى الكاميرا لذلك: اسمح بها في إعدادات Android الخاصة بـ Ember",
        // "Couldn't read that file"
        "Couldn't read that file" to "تعذّرت قراءة ذلك الملف",
        // "Couldn't make the picture."
        "Couldn't make the picture." to "تعذّر صنع الصورة.",
        // "Couldn't reach it"
        "Couldn't reach it" to "تعذّر الوصول إليه",
        // "Couldn't do it"
        "Couldn't do it" to "تعذّر تنفيذ ذلك",
        // "no picture maker"
        "no picture maker" to "لا توجد أداة لصنع الصور",
        // "pictures are made by ComfyUI on one of your computers. Link a computer with Ember CLI and ComfyUI to make them."
        "pictures are made by ComfyUI on one of your computers. Link a computer with Ember CLI and ComfyUI to make them." to "يصنع ComfyUI الصور على أحد حواسيبك. اربط حاسوبًا عليه Ember CLI وComfyUI لصنعها.",
        // "Couldn't open the terminal."
        "Couldn't open the terminal." to "تعذّر فتح الطرفية.",
        // "Update Ember Desktop on that computer to load and unload models from here"
        "Update Ember Desktop on that computer to load and unload models from here" to "حدّث Ember Desktop على ذلك الحاسوب لتحميل النماذج وإلغاء تحميلها من هنا",
        // "Ollama isn't running there"
        "Ollama isn't running there" to "Ollama لا يعمل هناك",
        // "No workflow picked."
        "No workflow picked." to "لم يتم اختيار سير عمل.",
        // "No computer with Ember CLI saved in Ember."
        "No computer with Ember CLI saved in Ember." to "لا يوجد حاسوب عليه Ember CLI محفوظ في Ember.",
        // "ComfyUI isn't running on your computer."
        "ComfyUI isn't running on your computer." to "ComfyUI لا يعمل على حاسوبك.",
        // "ComfyUI refused the workflow."
        "ComfyUI refused the workflow." to "رفض ComfyUI سير العمل.",
        // "ComfyUI didn't take the job."
        "ComfyUI didn't take the job." to "لم يقبل ComfyUI المهمة.",
        // "ComfyUI stopped with an error."
        "ComfyUI stopped with an error." to "توقف ComfyUI بسبب خطأ.",
        // "ComfyUI took too long."
        "ComfyUI took too long." to "استغرق ComfyUI وقتًا طويلًا جدًا.",
        // "ComfyUI has no checkpoint for a quick picture."
        "ComfyUI has no checkpoint for a quick picture." to "لا توجد لدى ComfyUI نقطة تحقق (checkpoint) لصورة سريعة.",
        // "This isn't a ComfyUI workflow."
        "This isn't a ComfyUI workflow." to "هذا ليس سير عمل ComfyUI.",
        // "No PC address set for SSH. Open Settings to add it."
        "No PC address set for SSH. Open Settings to add it." to "لم يتم تعيين عنوان الحاسوب لـ SSH. افتح الإعدادات لإضافته.",
        // "No username set for SSH. Open Settings to add it."
        "No username set for SSH. Open Settings to add it." to "لم يتم تعيين اسم مستخدم لـ SSH. افتح الإعدادات لإضافته.",
        // "No SSH key set up yet. Open Settings to generate one."
        "No SSH key set up yet. Open Settings to generate one." to "لم يتم إعداد مفتاح SSH بعد. افتح الإعدادات لإنشاء واحد.",
        // "Couldn't find that PC address. Check it in Settings."
        "Couldn't find that PC address. Check it in Settings." to "تعذّر العثور على عنوان الحاسوب هذا. تحقّق منه في الإعدادات.",
        // "Your PC refused the connection — is SSH running there?"
        "Your PC refused the connection — is SSH running there?" to "رفض حاسوبك الاتصال — هل SSH قيد التشغيل هناك؟",
        // "Server"
        "Server" to "الخادم",
        // "Choose a server"
        "Choose a server" to "اختر خادمًا",
        // "Connect"
        "Connect" to "اتصال",
        // "Nothing yet."
        "Nothing yet." to "لا شيء بعد.",
        // "Type a command"
        "Type a command" to "اكتب أمرًا",
        // "Run it"
        "Run it" to "تشغيل",
        // "Take it out"
        "Take it out" to "إزالة",
        // "Me"
        "Me" to "أنا",
        // "Chat"
        "Chat" to "محادثة",
        // "GPT isn't signed in on this phone. Sign in again in Settings › AI & Models › ChatGPT."
        "GPT isn't signed in on this phone. Sign in again in Settings › AI & Models › ChatGPT." to "لم يتم تسجيل الدخول إلى GPT على هذا الهاتف. سجّل الدخول مجددًا من الإعدادات › الذكاء الاصطناعي والنماذج › ChatGPT.",
        // "GPT's sign-in has ended. Sign in again in Settings › AI & Models › ChatGPT."
        "GPT's sign-in has ended. Sign in again in Settings › AI & Models › ChatGPT." to "انتهى تسجيل الدخول إلى GPT. سجّل الدخول مجددًا من الإعدادات › الذكاء الاصطناعي والنماذج › ChatGPT.",
        // "Making pictures isn't available with this ChatGPT sign-in. Pick an image service in Settings."
        "Making pictures isn't available with this ChatGPT sign-in. Pick an image service in Settings." to "صنع الصور غير متاح مع تسجيل الدخول هذا عبر ChatGPT. اختر خدمة صور من الإعدادات.",
        // "(ChatGPT finished without a reply.)"
        "(ChatGPT finished without a reply.)" to "(أنهى ChatGPT دون رد.)",
    )
}
