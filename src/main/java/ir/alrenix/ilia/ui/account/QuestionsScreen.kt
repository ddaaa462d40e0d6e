/*
 * The questions page of the shop stack: a form that sends a new question, and below it the
 * signed-in user's own questions with their answered state. A signed-out asker gives a name and a
 * contact and the question goes out anonymously; a signed-in one sends only topic and question.
 * After a successful send the list is loaded again so the new question shows at once.
 */
package ir.alrenix.ilia.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.data.ApiException
import ir.alrenix.ilia.data.MyQuestion
import ir.alrenix.ilia.ui.common.EmptyState
import ir.alrenix.ilia.ui.common.ErrorState
import ir.alrenix.ilia.ui.common.GoldButton
import ir.alrenix.ilia.ui.common.IliaCard
import ir.alrenix.ilia.ui.common.iliaFieldColors
import ir.alrenix.ilia.ui.common.rememberLoad
import ir.alrenix.ilia.ui.theme.Ilia
import ir.alrenix.ilia.util.enDigits
import kotlinx.coroutines.launch

/** Ask a question and list my questions; [close] leaves the page. */
@Composable
fun QuestionsScreen(close: () -> Unit) {
    val user by AppGraph.tokens.user.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var name by rememberSaveable { mutableStateOf("") }
    var contact by rememberSaveable { mutableStateOf("") }
    var topic by rememberSaveable { mutableStateOf("") }
    var question by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // The server's reply, with true for an error so it is drawn in the alert colour.
    var note by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var sent by remember { mutableIntStateOf(0) }
    val signedIn = user != null
    val mine = rememberLoad(Pair(user?.id, sent)) { if (signedIn) AppGraph.api.myQuestions() else emptyList() }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = close) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "بازگشت", tint = Ilia.colors.text) }
            Text("پرسش و پاسخ", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = Ilia.colors.text)
        }
        HorizontalDivider(color = Ilia.colors.line)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                IliaCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("پرسش تازه", color = Ilia.colors.gold, style = MaterialTheme.typography.titleSmall)
                        if (!signedIn) {
                            OutlinedTextField(name, { name = it.take(100) }, Modifier.fillMaxWidth(), label = { Text("نام") }, singleLine = true, colors = iliaFieldColors())
                            OutlinedTextField(contact, { contact = it.take(100) }, Modifier.fillMaxWidth(), label = { Text("موبایل یا ایمیل برای پاسخ") }, singleLine = true, colors = iliaFieldColors())
                        }
                        OutlinedTextField(topic, { topic = it.take(100) }, Modifier.fillMaxWidth(), label = { Text("موضوع (اختیاری)") }, singleLine = true, colors = iliaFieldColors())
                        OutlinedTextField(question, { question = it }, Modifier.fillMaxWidth(), label = { Text("متن پرسش") }, minLines = 4, colors = iliaFieldColors())
                        note?.let { (text, error) -> Text(text, color = if (error) Ilia.colors.live else Ilia.colors.ok) }
                        GoldButton(
                            text = if (busy) "در حال ارسال…" else "ارسال پرسش",
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy && question.isNotBlank() && (signedIn || (name.isNotBlank() && contact.isNotBlank())),
                            onClick = {
                                busy = true
                                note = null
                                scope.launch {
                                    note = try {
                                        val reply = if (signedIn) AppGraph.api.askMyQuestion(topic.trim(), question.trim())
                                        else AppGraph.api.askQuestion(name.trim(), enDigits(contact.trim()), topic.trim(), question.trim())
                                        question = ""
                                        sent++
                                        reply.ifEmpty { "پرسش شما ثبت شد." } to false
                                    } catch (e: ApiException) {
                                        e.message to true
                                    }
                                    busy = false
                                }
                            },
                        )
                    }
                }
            }
            val list = mine.data
            when {
                !signedIn -> item { Text("برای دیدن پرسش‌های خود و پاسخ آن‌ها وارد حساب شوید.", color = Ilia.colors.muted) }
                list != null && list.isEmpty() -> item { EmptyState("هنوز پرسشی نفرستاده‌اید.") }
                list != null -> items(list, key = { it.id }) { MyQuestionCard(it) }
                mine.error != null -> item { ErrorState(mine.error, mine.retry) }
                else -> item { CircularProgressIndicator(color = Ilia.colors.gold) }
            }
        }
    }
}

/** One of my questions with its topic, date and whether it has been answered. */
@Composable
private fun MyQuestionCard(q: MyQuestion) {
    IliaCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (q.topic.isNotBlank()) Text(q.topic, color = Ilia.colors.gold, style = MaterialTheme.typography.labelMedium)
            Text(q.question, color = Ilia.colors.text)
            Text(
                (if (q.answered) "پاسخ داده شد" else "در انتظار پاسخ") + if (q.created.isNotBlank()) " · ${q.created}" else "",
                color = if (q.answered) Ilia.colors.ok else Ilia.colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
