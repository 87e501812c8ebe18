<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Experiment</title></head>
<body>
<h1>Analyse a sentence</h1>
<form method="get" action="Experiment">
<p>Sentence (SLP1): <input name="slp1Sentence" size="60"/></p>
<p>Sentence number: <input name="sentenceNumber" value="1"/> Link number: <input name="linkNumber" value="0"/>
Solutions: <input name="numSolutions" value=""/></p>
<p>Display: <select name="displayEncoding"><option>deva</option><option>roman</option><option>slp1</option></select>
Inflections: <select name="inflectionFormat"><option>SL</option><option>SH</option><option>UH</option></select>
<input type="hidden" name="inputEncoding" value="SL"/>
<input type="submit" value="Analyse"/></p>
</form>
</body>
</html>
