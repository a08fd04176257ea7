package games.my.mrgs.coppa.internal.data

import android.os.Parcel
import android.os.Parcelable

/**
 * The thirteen strings are passed positionally, so argument order must match the property order.
 */
class UiLocalization(
    val error: String,
    val timeout: String,
    val invalidEmail: String,
    val emailSendError: String,
    val emailCheckError: String,
    val allEmailsExpired: String,
    val cooldownExceeded: String,
    val minutes: String,
    val oneMinute: String,
    val lessThanMinute: String,
    val loading: String,
    val sending: String,
    val checking: String,
) : Parcelable {
    /**
     * Reads strings in the same order writeToParcel writes them; any reordering shifts every
     * field. requireNotNull throws IllegalArgumentException if a null string is read.
     */
    internal constructor(parcel: Parcel) : this(
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
        requireNotNull(parcel.readString()),
    )

    /**
     * Write order defines the wire format read back by the parcel constructor. The flags argument
     * is ignored.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(error)
            writeString(timeout)
            writeString(invalidEmail)
            writeString(emailSendError)
            writeString(emailCheckError)
            writeString(allEmailsExpired)
            writeString(cooldownExceeded)
            writeString(minutes)
            writeString(oneMinute)
            writeString(lessThanMinute)
            writeString(loading)
            writeString(sending)
            writeString(checking)
        }
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiLocalization> = object : Parcelable.Creator<UiLocalization> {
            override fun createFromParcel(parcel: Parcel): UiLocalization {
                return UiLocalization(parcel)
            }

            // Returns an empty array of the requested size for the framework to fill.
            override fun newArray(size: Int): Array<UiLocalization?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Each entry is a lazy, so only languages actually requested are built, each once per
         * process.
         */
        private val translations = mapOf(
            "en" to lazy {
                UiLocalization(
                    "Error",
                    "Timeout",
                    "Invalid email format.",
                    "Failed to send email. Try again later.",
                    "Failed to check parent/guardian consent. Try again later.",
                    "The approval timeout has expired, you need to re-enter email.",
                    "Request limit exceeded. The next request can be made in",
                    "minutes",
                    "1 minute",
                    "less than a minute",
                    "Loading…",
                    "Sending…",
                    "Checking…"
                )
            },
            "ko" to lazy {
                UiLocalization(
                    "오류",
                    "시간 초과",
                    "이메일 형식이 잘못되었습니다.",
                    "이메일을 보내지 못했습니다. 나중에 다시 시도하세요.",
                    "부모/보호자 동의 여부를 확인하지 못했습니다. 나중에 다시 시도하세요.",
                    "승인 제한 시간이 만료되었습니다. 이메일을 다시 입력해야 합니다.",
                    "요청 한도를 초과했습니다. 다음 요청은 나중에 할 수 있습니다. ",
                    "분",
                    "1 분",
                    "일분보다 적게",
                    "로드 중…",
                    "보내기…",
                    "확인…",
                )
            },
            "ptbr" to lazy {
                // The key is the literal "ptbr", so callers must pass exactly that form; "pt-BR"
                // or "pt" falls through to English.
                UiLocalization(
                    "Erro",
                    "Tempo esgotado",
                    "Formato de e-mail inválido.",
                    "Não foi possível enviar o e-mail. Tente novamente mais tarde.",
                    "Não foi possível verificar o consentimento do pai/mãe ou responsável. Tente novamente mais tarde.",
                    "O prazo de confirmação expirou. É necessário informar o e-mail novamente.",
                    "Limite de solicitações excedido. A próxima solicitação poderá ser feita em",
                    "minutos",
                    "1 minuto",
                    "menos de um minuto",
                    "Carregando…",
                    "Enviando…",
                    "Verificando…",
                )
            }
        )

        @JvmStatic
        fun fromLanguage(lang: String): UiLocalization {
            return translations[lang]?.value ?: translations["en"]!!.value
        }
    }
}
