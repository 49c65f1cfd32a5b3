<!DOCTYPE html>
<html><head><title>Not allowed</title></head>
<body><h1>Not allowed</h1><p>You are not allowed to see this page.</p></body></html>
