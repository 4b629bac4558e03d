package cyveto.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists log files with a check box each. Every change of a check box reports the new selection
 * through onSelectionChanged.
 */
class LogFileAdapter(
    private val logFiles: List<LogFile>,
    private val onSelectionChanged: (List<LogFile>) -> Unit
) : RecyclerView.Adapter<LogFileAdapter.ViewHolder>() {

    private val selectedFiles = mutableSetOf<LogFile>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val fileCheckBox: CheckBox = view.findViewById(R.id.fileCheckBox)
        val fileNameTextView: TextView = view.findViewById(R.id.fileNameTextView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_log_file, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val logFile = logFiles[position]
        holder.fileNameTextView.text = logFile.name
        // A recycled row still carries the listener of its previous file, so it is cleared
        // before isChecked is set.
        holder.fileCheckBox.setOnCheckedChangeListener(null)
        holder.fileCheckBox.isChecked = logFile in selectedFiles
        holder.fileCheckBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) selectedFiles.add(logFile) else selectedFiles.remove(logFile)
            onSelectionChanged(getSelectedFiles())
        }
    }

    override fun getItemCount(): Int = logFiles.size

    /**
     * Returns the checked files in list order.
     */
    fun getSelectedFiles(): List<LogFile> = logFiles.filter { it in selectedFiles }
}
