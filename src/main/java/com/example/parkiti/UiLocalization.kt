/*
 * Translates French UI text into English or Arabic while views are shown, and turns Arabic-Indic
 * digits into ASCII digits in text views and edit fields. attach walks a view tree and translates
 * each view. It also hooks listeners on text views and view groups, so later layouts and newly
 * added children are handled again. translateTree does one pass and adds only the digit watchers
 * on edit fields. Each string is matched first as a whole string, then by known French prefixes,
 * and otherwise left as it is. Two weak sets record which views already carry listeners, so each
 * view is hooked only once.
 */
package com.example.parkiti

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap

object UiLocalization {
    /**
     * Edit fields that already carry the digit TextWatcher. The keys are weak, so an entry goes
     * away once its view is collected. add returns false for a view already in the set, which
     * stops a second watcher from being added.
     */
    private val digitWatchers = Collections.newSetFromMap(WeakHashMap<EditText, Boolean>())
    /**
     * Views that already got listeners from observeSubtree. The keys are weak here too, and add
     * returning false is what makes hooking happen only once per view.
     */
    private val observedViews = Collections.newSetFromMap(WeakHashMap<View, Boolean>())

    private data class Translation(val english: String, val arabic: String)

    private val exactTranslations = mapOf(
        "Bonjour, gardien" to Translation("Hello, attendant", "مرحبًا، حارس"),
        "Blassi ghir b Click" to Translation("Your spot in one click", "مكانك بنقرة واحدة"),
        "Prix DH / heure" to Translation("Price DH / hour", "السعر بالدرهم / ساعة"),
        "Dernière maj\njamais" to Translation("Last update\nnever", "آخر تحديث\nأبدًا"),
        "Recharger" to Translation("Top up", "شحن"),
        "En ligne" to Translation("Online", "متصل"),
        "Déconnexion" to Translation("Sign out", "تسجيل الخروج"),
        "Ouvert maintenant" to Translation("Open now", "مفتوح الآن"),
        "Nom du parking" to Translation("Parking name", "اسم المرأب"),
        "Adresse" to Translation("Address", "العنوان"),
        "Votre parking" to Translation("Your parking", "مرأبك"),
        "Définir ma position *" to Translation("Set my location *", "تحديد موقعي *"),
        "Distance indisponible" to Translation("Distance unavailable", "المسافة غير متاحة"),
        "Capacité : non renseignée" to Translation("Capacity: not provided", "السعة: غير محددة"),
        "Horaires : non renseignés" to Translation("Opening hours: not provided", "أوقات العمل: غير محددة"),
        "Adresse : non renseignée" to Translation("Address: not provided", "العنوان: غير محدد"),
        "Ouvert - visible aux conducteurs" to Translation("Open - visible to drivers", "مفتوح - ظاهر للسائقين"),
        "Aucune photo sélectionnée" to Translation("No photos selected", "لم يتم اختيار صور"),
        "Photos du parking" to Translation("Parking photos", "صور المرأب"),
        "Ajouter le recto *" to Translation("Add front side *", "إضافة الوجه الأمامي *"),
        "Ajouter le verso *" to Translation("Add back side *", "إضافة الوجه الخلفي *"),
        "Ajouter des photos depuis le téléphone" to Translation("Add photos from phone", "إضافة صور من الهاتف"),
        "Ajouter le parking" to Translation("Add parking", "إضافة المرأب"),
        "Tableau du jour" to Translation("Today's dashboard", "لوحة اليوم"),
        "Revenus" to Translation("Revenue", "الإيرادات"),
        "Entrées" to Translation("Entries", "الدخول"),
        "Sorties" to Translation("Exits", "الخروج"),
        "Places totales" to Translation("Total spaces", "إجمالي الأماكن"),
        "Places restantes" to Translation("Available spaces", "الأماكن المتبقية"),
        "Carte nationale (recto et verso) *" to Translation("National ID (front and back) *", "البطاقة الوطنية (الوجهين) *"),
        "Localisation GPS obligatoire *" to Translation("GPS location required *", "تحديد الموقع GPS إلزامي *"),
        "Parking sélectionné" to Translation("Parking selected", "تم اختيار المرأب"),
        "Choisir les horaires" to Translation("Choose opening hours", "اختر أوقات العمل"),
        "Mes parkings" to Translation("My parkings", "مرائبي"),
        "Heure" to Translation("Time", "الوقت"),
        "Fermer" to Translation("Close", "إغلاق"),
        "Ajouter un parking" to Translation("Add parking", "إضافة مرأب"),
        "Ajouter un nouveau parking" to Translation("Add a new parking", "إضافة مرأب جديد"),
        "Téléphone" to Translation("Phone", "الهاتف"),
        "Description" to Translation("Description", "الوصف"),
        "S\u00e9lectionnez un jour" to Translation("Select a day", "اختر يومًا"),
        "Ou saisie manuelle pour les véhicules sans ticket" to Translation("Or manual entry for vehicles without a ticket", "أو إدخال يدوي للمركبات دون تذكرة"),
        "Mes réservations" to Translation("My reservations", "حجوزاتي"),
        "Appuyez sur Actualiser pour charger vos réservations." to Translation("Tap Refresh to load your reservations.", "اضغط تحديث لتحميل حجوزاتك."),
        "Mode de paiement" to Translation("Payment method", "طريقة الدفع"),
        "Paiement en espèces" to Translation("Cash payment", "الدفع نقدًا"),
        "Recharge par virement bancaire" to Translation("Bank transfer top-up", "شحن عبر تحويل بنكي"),
        "Montant à recharger" to Translation("Top-up amount", "مبلغ الشحن"),
        "Informations bancaires" to Translation("Bank details", "المعلومات البنكية"),
        "N° de compte" to Translation("Account number", "رقم الحساب"),
        "Clé RIB" to Translation("RIB key", "مفتاح RIB"),
        "Code banque" to Translation("Bank code", "رمز البنك"),
        "Code ville" to Translation("City code", "رمز المدينة"),
        "Code SWIFT" to Translation("SWIFT code", "رمز SWIFT"),
        "Choisissez un mode de paiement." to Translation("Choose a payment method.", "اختر طريقة الدفع."),
        "Entrée véhicule" to Translation("Vehicle entry", "دخول مركبة"),
        "Sortie véhicule" to Translation("Vehicle exit", "خروج مركبة"),
        "Réservé le : non disponible" to Translation("Reserved on: unavailable", "تم الحجز في: غير متاح"),
        "Actualiser" to Translation("Refresh", "تحديث"),
        "Arrivée prévue : immédiate" to Translation("Expected arrival: now", "الوصول المتوقع: الآن"),
        "Chargement des parkings Parky..." to Translation("Loading Parky parkings...", "جارٍ تحميل مرائب Parky..."),
        "Chargement des parkings réels..." to Translation("Loading live parkings...", "جارٍ تحميل المرائب الفعلية..."),
        "Chargement des réservations..." to Translation("Loading reservations...", "جارٍ تحميل الحجوزات..."),
        "Confirmer la recharge" to Translation("Confirm top-up", "تأكيد الشحن"),
        "Date" to Translation("Date", "التاريخ"),
        "Durée : à confirmer" to Translation("Duration: to be confirmed", "المدة: قيد التأكيد"),
        "Durée du stationnement" to Translation("Parking duration", "مدة الركن"),
        "Espace gardien" to Translation("Attendant area", "فضاء الحارس"),
        "Espèces" to Translation("Cash", "نقدًا"),
        "Fermer le paiement" to Translation("Close payment", "إغلاق الدفع"),
        "Fermer la recharge" to Translation("Close top-up", "إغلاق الشحن"),
        "Fermer le ticket" to Translation("Close ticket", "إغلاق التذكرة"),
        "Gratuit" to Translation("Free", "مجاني"),
        "Itinéraire" to Translation("Directions", "الاتجاهات"),
        "Itinéraire vers le parking" to Translation("Directions to parking", "الاتجاهات إلى المرأب"),
        "J'ai effectué le paiement" to Translation("I have completed the payment", "لقد أتممت الدفع"),
        "Le moins cher" to Translation("Cheapest", "الأرخص"),
        "Le plus proche" to Translation("Nearest", "الأقرب"),
        "Maintenant" to Translation("Now", "الآن"),
        "Meilleur choix Parky" to Translation("Best Parky choice", "أفضل اختيار من Parky"),
        "Nombre d'heures (ex. 2)" to Translation("Number of hours (e.g. 2)", "عدد الساعات (مثال: 2)"),
        "Notifications" to Translation("Notifications", "الإشعارات"),
        "Paiement" to Translation("Payment", "الدفع"),
        "Parkings proches" to Translation("Nearby parkings", "المرائب القريبة"),
        "Payez directement au gardien à votre arrivée au parking." to Translation("Pay the attendant directly when you arrive at the parking.", "ادفع للحارس مباشرة عند وصولك إلى المرأب."),
        "Plus tard" to Translation("Later", "لاحقًا"),
        "Présentez ce QR code au gardien." to Translation("Show this QR code to the attendant.", "اعرض رمز QR هذا على الحارس."),
        "Quand souhaitez-vous vous garer ?" to Translation("When would you like to park?", "متى تريد الركن؟"),
        "Recharger le solde" to Translation("Top up balance", "شحن الرصيد"),
        "Réservation immédiate" to Translation("Immediate reservation", "حجز فوري"),
        "Réservations préprogrammées" to Translation("Scheduled reservations", "الحجوزات المسبقة"),
        "Scanner un ticket" to Translation("Scan a ticket", "مسح تذكرة"),
        "Solde Parkiti" to Translation("Parky balance", "رصيد Parky"),
        "Statut : à régler sur place" to Translation("Status: pay on site", "الحالة: الدفع في الموقع"),
        "Statut : en attente d'entrée" to Translation("Status: awaiting entry", "الحالة: في انتظار الدخول"),
        "Validité du paiement cash : non applicable" to Translation("Cash payment validity: not applicable", "صلاحية الدفع النقدي: غير مطبقة"),
        "Virement" to Translation("Bank transfer", "تحويل بنكي"),
        "Votre ticket" to Translation("Your ticket", "تذكرتك")
    )

    /**
     * Start here for a live screen. Content added or laid out after this call is picked up by the
     * listeners installed below.
     */
    fun attach(root: View) {
        observeSubtree(root)
    }

    /**
     * Depth-first pass over root and all its descendants, translating each once. It installs no
     * layout or hierarchy listeners, so views added later are not translated.
     */
    fun translateTree(root: View) {
        translateView(root)
        if (root is ViewGroup) {
            for (index in 0 until root.childCount) {
                translateTree(root.getChildAt(index))
            }
        }
    }

    private fun observeSubtree(view: View) {
        translateView(view)
        // translateView runs before this check, so a view that is observed again, such as a
        // re-added child, is still translated, but it gets no duplicate listeners.
        if (!observedViews.add(view)) return
        if (view is TextView) {
            // Runs again whenever this view lays out, so text set by other code after attach is
            // translated on the next layout.
            view.addOnLayoutChangeListener { changedView, _, _, _, _, _, _, _, _ ->
                (changedView as? TextView)?.let { translateTextView(it, changedView.context) }
            }
        }
        if (view is ViewGroup) {
            // A ViewGroup holds only one hierarchy listener, so this call replaces any listener
            // set earlier, and a later call replaces this one. Each added child is observed
            // recursively, together with its own children.
            view.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View?, child: View?) {
                    child?.let(::observeSubtree)
                }

                override fun onChildViewRemoved(parent: View?, child: View?) = Unit
            })
            // Children that already exist raise no hierarchy event, so they are walked here.
            for (index in 0 until view.childCount) observeSubtree(view.getChildAt(index))
        }
    }

    /**
     * Only the content description of a non-TextView is translated. A TextView handles its own
     * description inside translateTextView.
     */
    private fun translateView(view: View) {
        val context = view.context
        when (view) {
            is TextView -> translateTextView(view, context)
            else -> translateContentDescription(view, context)
        }
    }

    /**
     * Digit normalization comes before the language check, so it also happens in French. Fixed
     * text then only needs the French-to-target lookup.
     */
    private fun translateTextView(view: TextView, context: Context) {
        view.textLocale = Locale.FRANCE
        normalizeTextViewDigits(view)
        (view as? EditText)?.let(::attachDigitNormalizer)
        // In French the text, hint and content description stay as they are.
        if (language(context) == "fr") return
        // The text of an edit field is user input, so only its hint is translated.
        if (view !is EditText) {
            val source = view.text?.toString().orEmpty()
            val translated = translate(context, source)
            // After translation the English or Arabic text is not a key and matches no French
            // prefix, so a second pass returns it unchanged. For example, "Recharger" becomes "Top
            // up", and the next layout finds "Top up" equal and does not set it again.
            if (translated != view.text?.toString()) view.text = translated
        }
        val sourceHint = view.hint?.toString().orEmpty()
        val translatedHint = translate(context, sourceHint)
        // A null hint compares unequal to the empty string that translate returns, so it gets
        // replaced by an empty hint.
        if (translatedHint != view.hint?.toString()) view.hint = translatedHint
        translateContentDescription(view, context)
    }

    /**
     * Normalizes digits as the user types. The check on digitWatchers stops a second watcher on
     * the same field when translateTextView runs again from a layout.
     */
    private fun attachDigitNormalizer(view: EditText) {
        if (!digitWatchers.add(view)) return
        view.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(editable: Editable?) {
                val source = editable?.toString().orEmpty()
                val normalized = westernDigits(source)
                // setText below fires this watcher again. The second call finds no Arabic-Indic
                // digits and returns here, which ends the recursion.
                if (normalized == source) return
                // Each Arabic-Indic digit is one UTF-16 char and becomes one ASCII char, so the
                // length stays the same and the cursor keeps its place. Typing "١٢" with the
                // cursor at 2 gives "12" with the cursor still at 2. coerceAtLeast handles a
                // selectionStart of -1.
                val selection = view.selectionStart.coerceAtLeast(0)
                view.setText(normalized)
                view.setSelection(selection.coerceAtMost(normalized.length))
            }
        })
    }

    /**
     * Normalizes the text present right now, for any TextView. Later typing into edit fields is
     * handled by the watcher from attachDigitNormalizer.
     */
    private fun normalizeTextViewDigits(view: TextView) {
        val source = view.text?.toString().orEmpty()
        val normalized = westernDigits(source)
        if (normalized == source) return
        if (view is EditText) {
            val selection = view.selectionStart.coerceAtLeast(0)
            view.setText(normalized)
            view.setSelection(selection.coerceAtMost(normalized.length))
        } else {
            view.text = normalized
        }
    }

    // Replaces Arabic-Indic and Extended Arabic-Indic digits with ASCII digits.
    internal fun westernDigits(value: String): String = value
        .replace('٠','0').replace('١','1').replace('٢','2').replace('٣','3').replace('٤','4')
        .replace('٥','5').replace('٦','6').replace('٧','7').replace('٨','8').replace('٩','9')
        .replace('۰','0').replace('۱','1').replace('۲','2').replace('۳','3').replace('۴','4')
        .replace('۵','5').replace('۶','6').replace('۷','7').replace('۸','8').replace('۹','9')

    /**
     * Also used for views that are not TextViews.
     */
    private fun translateContentDescription(view: View, context: Context) {
        val source = view.contentDescription?.toString().orEmpty()
        val translated = translate(context, source)
        // A null description likewise compares unequal to "", so it is set to an empty
        // description.
        if (translated != view.contentDescription?.toString()) {
            view.contentDescription = translated
        }
    }

    /**
     * Blank text and French are returned unchanged. Next comes a whole-string lookup, then a check
     * against known French prefixes of text built at runtime, and otherwise the source is returned
     * as is. Any language other than "ar" gets English: "es", for example, yields the English
     * text.
     */
    private fun translate(context: Context, source: String): String {
        if (source.isBlank() || language(context) == "fr") return source
        // Whole-string matches come first, so fixed texts that share a prefix with the branches
        // below use their own entry. For example, "Statut : à régler sur place" uses its table
        // entry and does not go through the "Statut : " branch.
        exactTranslations[source]?.let {
            return if (language(context) == "ar") it.arabic else it.english
        }

        // Texts built at runtime: translate the known French prefix or message start.
        val arabic = language(context) == "ar"
        // The first matching prefix wins, and none of these prefixes starts another. In the
        // branches that use prefix, only the French label is replaced and the dynamic rest stays
        // untranslated: "Solde actuel : 120 DH" becomes "Current balance: 120 DH" in English.
        return when {
            // Keeps whatever follows the greeting, such as a name. The exact entry "Bonjour,
            // gardien" has already been handled above.
            source.startsWith("Bonjour, ") -> (if (arabic) "مرحبًا، " else "Hello, ") + source.removePrefix("Bonjour, ")
            source.startsWith("Solde actuel : ") -> prefix(source, "Solde actuel : ", if (arabic) "الرصيد الحالي: " else "Current balance: ")
            source.startsWith("Statut : ") -> prefix(source, "Statut : ", if (arabic) "الحالة: " else "Status: ")
            source.startsWith("Capacité : ") -> prefix(source, "Capacité : ", if (arabic) "السعة: " else "Capacity: ")
            source.startsWith("Disponibilité en temps réel : ") -> prefix(source, "Disponibilité en temps réel : ", if (arabic) "التوفر في الوقت الفعلي: " else "Live availability: ")
            source.startsWith("Tarif : ") -> prefix(source, "Tarif : ", if (arabic) "السعر: " else "Rate: ")
            source.startsWith("Montant : ") -> prefix(source, "Montant : ", if (arabic) "المبلغ: " else "Amount: ")
            source.startsWith("Durée : ") -> prefix(source, "Durée : ", if (arabic) "المدة: " else "Duration: ")
            source.startsWith("Paiement : ") -> prefix(source, "Paiement : ", if (arabic) "الدفع: " else "Payment: ")
            source.startsWith("Arrivée prévue : ") -> prefix(source, "Arrivée prévue : ", if (arabic) "الوصول المتوقع: " else "Expected arrival: ")
            source.startsWith("Réservé le : ") -> prefix(source, "Réservé le : ", if (arabic) "تم الحجز في: " else "Reserved on: ")
            source.startsWith("Dernière maj\n") -> prefix(source, "Dernière maj\n", if (arabic) "آخر تحديث\n" else "Last update\n")
            source.startsWith("Paiement cash valable jusqu'au : ") -> prefix(source, "Paiement cash valable jusqu'au : ", if (arabic) "الدفع النقدي صالح حتى: " else "Cash payment valid until: ")
            // From here down the whole message is replaced, whatever follows the matched start.
            // This covers variants of the same message, such as a loading text with different
            // trailing punctuation.
            source.startsWith("Distance GPS indisponible") -> if (arabic) "مسافة GPS غير متاحة - فعّل تحديد الموقع لتقدير أدق" else "GPS distance unavailable - enable location for an accurate estimate"
            source.startsWith("Position GPS du parking indisponible") -> if (arabic) "موقع GPS للمرأب غير متاح" else "Parking GPS location unavailable"
            source.startsWith("Aucun parking ajouté") -> if (arabic) "لم تتم إضافة أي مرائب بعد." else "No parking has been added yet."
            source.startsWith("Aucune réservation") -> if (arabic) "لا توجد حجوزات حاليًا." else "No reservations at the moment."
            source.startsWith("Chargement des réservations") -> if (arabic) "جارٍ تحميل الحجوزات..." else "Loading reservations..."
            source.startsWith("Impossible de charger les réservations") -> if (arabic) "تعذر تحميل الحجوزات. تحقق من اتصالك." else "Unable to load reservations. Check your connection."
            else -> source
        }
    }

    /**
     * Callers check startsWith first, so removePrefix always strips the French label here.
     */
    private fun prefix(source: String, frenchPrefix: String, translatedPrefix: String): String {
        return translatedPrefix + source.removePrefix(frenchPrefix)
    }

    // App-level locale first, then the context configuration, French as the default.
    private fun language(context: Context): String {
        // The app locale set through AppCompat comes first. Its list is empty when no per-app
        // locale has been set, and then index 0 is null.
        val appLocale = AppCompatDelegate.getApplicationLocales()[0]
        if (appLocale != null) return appLocale.language

        // The language code of the first locale in the context configuration, for example "en" or
        // "ar". "fr" is used only when that locale is missing.
        val contextLocale = context.resources.configuration.locales[0]
        return contextLocale?.language ?: "fr"
    }
}
